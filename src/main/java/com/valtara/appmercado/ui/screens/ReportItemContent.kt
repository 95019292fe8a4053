/*
 * Draws one row of the month's product report inside a lazy list. The index picks a ProductReport,
 * and the card is highlighted and slightly shrunk when the report's name equals the shared
 * selected product. Each gesture gets a handler object built from the report and the caller's
 * MutableState holders. The card body goes through ReportCardContent into ProductCardRow, the
 * layout shared with the suggestion rows.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * Holds the list, colors, formatter and shared state once, so the same instance can be called for
 * every index of the lazy list.
 */
internal class ReportItemContent(
    private val items: List<ProductReport>,
    private val accentBlue: Color,
    private val selectedProductForHistory: MutableState<String?>,
    private val productToUnify: MutableState<String?>,
    private val productForPurchasesModal: MutableState<String?>,
    private val cardDarkVariant: Color,
    private val formatter: NumberFormat,
    private val accentCoral: Color,
    private val textPrimary: Color,
    private val textSecondary: Color
) {
    /**
     * combinedClickable is marked experimental in Compose Foundation, so the opt-in is needed
     * here.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size; any other value makes the list lookup throw.
        val report = items[index]
        // Selection matches by name: with no selection (null) nothing is highlighted, and two
        // reports sharing a name would both be.
        val isSelected = report.name == selectedProductForHistory.value
        val emoji = getProductEmoji(report.name)

        // Animates rather than jumps: selecting a card eases it from full size down to 99%, and
        // deselecting eases it back to 1.
        val scale by animateFloatAsState(
            targetValue = if (isSelected) 0.99f else 1f,
            label = "prodScale"
        )

        // Long press unifies, double tap opens the purchases, tap shows the history.
        val onLongClick = remember(report) { UnifyProductAction(report, productToUnify) }
        // Keyed on the report so each handler is rebuilt only when this index shows a different
        // report; otherwise the same object is kept across recompositions.
        val onDoubleClick = remember(report) {
            ViewProductPurchasesAction(
                report,
                selectedProductForHistory,
                productForPurchasesModal
            )
        }
        val onClick = remember(report) { ViewProductHistoryAction(report, selectedProductForHistory) }

        // Clip comes before combinedClickable so the press indication stays inside the 14 dp
        // rounded corners, matching the surface shape.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .scale(scale)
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
            ReportCardContent(
                emoji = emoji,
                cardDarkVariant = cardDarkVariant,
                accentCoral = accentCoral,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                report = report,
                formatter = formatter
            )
        }
    }
}

/** The body of a month product's row: its emoji, name and quantity, and what it cost in the month. */
@Composable
internal fun ReportCardContent(
    emoji: String,
    cardDarkVariant: Color,
    accentCoral: Color,
    textPrimary: Color,
    textSecondary: Color,
    report: ProductReport,
    formatter: NumberFormat
) {
    // Example: totalQuantity 3 yields the detail "3 un. no mês"; the amount is whatever the given
    // NumberFormat makes of totalSpent, drawn in the coral accent.
    ProductCardRow(emoji, cardDarkVariant, report.name, "${report.totalQuantity} un. no mês", formatter.format(report.totalSpent), accentCoral, textPrimary, textSecondary)
}

/** A product row of the basket lists: the emoji in a circle, the name over a detail line, and an amount. */
@Composable
internal fun ProductCardRow(
    emoji: String,
    emojiBackground: Color,
    name: String,
    detail: String,
    amount: String,
    amountColor: Color,
    textPrimary: Color,
    textSecondary: Color
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 34 dp circle keeps emojis of different widths aligned across rows.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(emojiBackground),
            contentAlignment = Alignment.Center
        ) {
            Text(emoji, fontSize = 16.sp)
        }
        // weight(1f) gives the text column all leftover width, so the amount keeps its natural
        // size at the row's end while a long name is cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(name, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, color = textSecondary, fontSize = 11.sp)
        }
        Text(amount, color = amountColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
