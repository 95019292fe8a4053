/*
 * Builds the rows of a reports lazy list from the current month's filtered products and, while a
 * search is active, from matching earlier history. The class is passed to a lazy column as its
 * content function, so invoke reads the search query state each time the list content is rebuilt.
 * Every row delegates to an item-content object that gets the same colours, formatter and mutable
 * selection states, so both sections share the caller's state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import java.text.NumberFormat

/**
 * The lists are fixed at construction, so a new instance is needed when the products or matches
 * change, while the MutableState fields are read live.
 */
internal class ReportsLazyColumnContent(
    private val filteredMonthProducts: List<ProductReport>,
    private val generalHistoryMatches: List<ProductSuggestion>,
    private val productSearchQuery: MutableState<String>,
    private val accentBlue: Color,
    private val selectedProductForHistory: MutableState<String?>,
    private val productToUnify: MutableState<String?>,
    private val productForPurchasesModal: MutableState<String?>,
    private val cardDarkVariant: Color,
    private val formatter: NumberFormat,
    private val accentCoral: Color,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val isHistoryOnlyCurrentMonth: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The month header appears only with a non-blank query and rows in both sections. For
        // example, 3 month rows with 2 history matches show it, but 3 rows with 0 matches do not.
        if (productSearchQuery.value.isNotBlank()) {
            if (filteredMonthProducts.isNotEmpty() && generalHistoryMatches.isNotEmpty()) {
                lazyColumn.item { MonthPurchasesHeader(filteredMonthProducts, accentBlue)() }
            }
        }
        // Month rows are emitted even for a blank query. Their keys must be unique across the
        // whole list, history keys included, or Compose throws.
        lazyColumn.items(
            filteredMonthProducts.size,
            key = { index -> ProductReportKeyMapper(filteredMonthProducts[index]) }
        ) { index ->
                ReportItemContent(
                    items = filteredMonthProducts,
                    accentBlue = accentBlue,
                    selectedProductForHistory = selectedProductForHistory,
                    productToUnify = productToUnify,
                    productForPurchasesModal = productForPurchasesModal,
                    cardDarkVariant = cardDarkVariant,
                    formatter = formatter,
                    accentCoral = accentCoral,
                    textPrimary = textPrimary,
                    textSecondary = textSecondary
                )(this, index)
        }
        // The history section follows the month rows, only for a non-blank query with at least one
        // match. Its heading is a separate item without a key.
        if (productSearchQuery.value.isNotBlank()) {
            if (generalHistoryMatches.isNotEmpty()) {
                lazyColumn.item {
                    androidx.compose.material3.Text("Coincidencias en el historial anterior:", modifier = androidx.compose.ui.Modifier.padding(top = 4.dp), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = textSecondary, fontSize = 14.sp)
                }
                // History rows are keyed by product name, so two matches with the same name would
                // give duplicate keys.
                lazyColumn.items(
                    generalHistoryMatches.size,
                    key = { index -> generalHistoryMatches[index].name }
                ) { index ->
                        ReportSuggestionItemContent(
                            items = generalHistoryMatches,
                            accentBlue = accentBlue,
                            selectedProductForHistory = selectedProductForHistory,
                            productToUnify = productToUnify,
                            isHistoryOnlyCurrentMonth = isHistoryOnlyCurrentMonth,
                            productForPurchasesModal = productForPurchasesModal,
                            cardDarkVariant = cardDarkVariant,
                            textPrimary = textPrimary,
                            formatter = formatter,
                            textSecondary = textSecondary
                        )(this, index)
                }
            }
        }
    }

    companion object {
        /**
         * Reads the current value of the given float state.
         */
        private fun floatStateValue(state: State<Float>): Float {
            return state.value
        }
    }
}
