/*
 * Draws the caption for the villains tab, which doubles as a search-result count. It reads the
 * shared search query, the two result lists given at construction and the selected-tab state. It
 * highlights itself the same way as the establishments label when its tab is selected. The lists
 * are read-only fields, so the count reflects only the lists this instance was built with.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion

internal class BasketViloesTabLabel(
    private val filteredMonthProducts: List<ProductReport>,
    private val generalHistoryMatches: List<ProductSuggestion>,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val productSearchQuery: MutableState<String>,
    private val activeBasketTab: MutableState<BasketAnalysisTab>
) {
    // While a search is active the tab shows the number of matching products.
    @Composable
    fun Label() {
        // A query of only spaces counts as blank and keeps the default title. Otherwise both list
        // sizes are added, so 3 month products and 2 history matches give "Produtos (5)".
        val label = if (productSearchQuery.value.isBlank()) "Vil\u00f5es do M\u00eas" else "Produtos (" + (filteredMonthProducts.size + generalHistoryMatches.size) + ")"
        val active = activeBasketTab.value == BasketAnalysisTab.VILOES
        Text(
            text = label,
            modifier = Modifier.padding(vertical = 7.dp),
            color = if (active) textPrimary else textSecondary,
            fontSize = 12.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        )
    }

    @Composable
    operator fun invoke() {
        Label()
    }
}
