/*
 * Draws the caption for the establishments tab of the basket analysis. It reads the shared
 * selected-tab state, so the caption is bold and primary-colored only while that tab is selected.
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

internal class BasketEstablishmentsTabLabel(
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val activeBasketTab: MutableState<BasketAnalysisTab>
) {
    @Composable
    fun Label() {
        // Reading the state value inside the composable makes Compose redraw this label whenever
        // another caller, such as SelectEstablishmentsTab, changes the selected tab.
        val active = activeBasketTab.value == BasketAnalysisTab.ESTABELECIMENTOS
        Text(
            text = "Estabelecimentos",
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
