/*
 * Draws one row of the list of products bought in earlier months; the index picks a
 * ProductSuggestion, highlighted when its name equals the shared selected product. The private
 * action classes at the end write the caller's MutableState holders. A tap selects the product and
 * lifts the current-month limit on its history. A double tap runs that same tap action and then
 * names the product for the purchases modal, and a long press names it for unification.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * Unlike the report rows, this one also carries the current-month flag, which the history actions
 * clear; it has no selection scale animation.
 */
internal class ReportSuggestionItemContent(
    private val items: List<ProductSuggestion>,
    private val accentBlue: Color,
    private val selectedProductForHistory: MutableState<String?>,
    private val productToUnify: MutableState<String?>,
    private val isHistoryOnlyCurrentMonth: MutableState<Boolean>,
    private val productForPurchasesModal: MutableState<String?>,
    private val cardDarkVariant: Color,
    private val textPrimary: Color,
    private val formatter: NumberFormat,
    private val textSecondary: Color
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size; the list lookup throws otherwise.
        val suggestion = items[index]
        // Name match as in the report rows: a null selection highlights nothing.
        val isSelected = suggestion.name == selectedProductForHistory.value
        val emoji = getProductEmoji(suggestion.name)

        // Long press unifies, double tap opens the purchases, tap shows the history.
        val onLongClick = remember(suggestion) {
            ProductSuggestionUnifyAction(suggestion, productToUnify)
        }
        // remember keyed on the suggestion keeps each handler object stable across recompositions
        // until the row shows a different suggestion.
        val onDoubleClick = remember(suggestion) {
            ProductSuggestionPurchasesAction(
                suggestion,
                selectedProductForHistory,
                isHistoryOnlyCurrentMonth,
                productForPurchasesModal
            )
        }
        val onClick = remember(suggestion) {
            ProductSuggestionHistoryAction(
                suggestion,
                selectedProductForHistory,
                isHistoryOnlyCurrentMonth
            )
        }

        // Clip before combinedClickable keeps the press indication inside the 14 dp corners.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .combinedClickable(
                    onLongClick = onLongClick,
                    onDoubleClick = onDoubleClick,
                    onClick = onClick
                ),
            shape = RoundedCornerShape(14.dp),
            highlighted = isSelected,
            highlightColor = accentBlue,
            elevation = 0.dp,
            contentPadding = PaddingValues(10.dp)
        ) {
            SuggestionCardContent(
                emoji = emoji,
                cardDarkVariant = cardDarkVariant,
                textPrimary = textPrimary,
                accentBlue = accentBlue,
                suggestion = suggestion,
                formatter = formatter,
                textSecondary = textSecondary
            )
        }
    }
}

/** The body of a past product's row: its emoji and name, and the price it was last seen at. */
@Composable
internal fun SuggestionCardContent(
    emoji: String,
    cardDarkVariant: Color,
    textPrimary: Color,
    accentBlue: Color,
    suggestion: ProductSuggestion,
    formatter: NumberFormat,
    textSecondary: Color
) {
    // The detail text is the same for every past product; the amount is lastPrice run through the
    // caller's NumberFormat, drawn in the blue accent that also colors the highlight.
    ProductCardRow(emoji, cardDarkVariant, suggestion.name, "Em meses anteriores", formatter.format(suggestion.lastPrice), accentBlue, textPrimary, textSecondary)
}

// A past product has no purchases in this month, so its history is shown for all time.
private class ProductSuggestionHistoryAction(
    private val suggestion: ProductSuggestion,
    private val selectedProductForHistory: MutableState<String?>,
    private val isHistoryOnlyCurrentMonth: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectedProductForHistory.value = suggestion.name
        isHistoryOnlyCurrentMonth.value = false
    }
}

// Shows the history, like a tap, and opens the product's purchases.
private class ProductSuggestionPurchasesAction(
    private val suggestion: ProductSuggestion,
    selectedProductForHistory: MutableState<String?>,
    isHistoryOnlyCurrentMonth: MutableState<Boolean>,
    private val productForPurchasesModal: MutableState<String?>
) : () -> Unit {
    /**
     * Built once per action object, so a double tap sets exactly the same selection and flag as a
     * tap.
     */
    private val showHistory = ProductSuggestionHistoryAction(suggestion, selectedProductForHistory, isHistoryOnlyCurrentMonth)
    override fun invoke() {
        // Selection and flag are written before the modal's product name.
        showHistory()
        productForPurchasesModal.value = suggestion.name
    }
}

/**
 * Long press writes the name into productToUnify, replacing any name already there.
 */
private class ProductSuggestionUnifyAction(
    private val suggestion: ProductSuggestion,
    private val productToUnify: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        productToUnify.value = suggestion.name
    }
}
