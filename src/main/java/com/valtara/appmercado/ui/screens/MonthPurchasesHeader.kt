/*
 * Renders a small bold accent-colored caption that counts the products in filteredMonthProducts.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ProductReport

internal class MonthPurchasesHeader(
    private val filteredMonthProducts: List<ProductReport>,
    private val accentBlue: Color,
) {
    /**
     * Called inside a lazy list item.
     */
    @Composable
    operator fun invoke() {
        // The count is the list's size; for example, three reports show "Comprados neste mês
        // (3):", and an empty list still shows (0).
        Text(
            text = "Comprados neste mês (${filteredMonthProducts.size}):",
            modifier = Modifier.padding(start = 4.dp, top = 2.dp, bottom = 2.dp),
            color = accentBlue,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
