/*
 * Draws a two-tab selector row for basket analysis. Each tab is a rounded Surface whose background
 * fades between a tinted accent and transparent, depending on whether the shared activeBasketTab
 * state equals that tab's enum value. A tap runs a handler built from that same state. Each tab's
 * content composable receives the state, so selection is read and passed on from one caller-owned
 * MutableState.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion

/**
 * Constructor fields carry everything the row needs, so invoke() takes no parameters; the caller
 * creates and owns both MutableState fields.
 */
private class BasketTabRow(
    private val accentBlue: Color,
    private val activeBasketTab: MutableState<BasketAnalysisTab>,
    private val filteredMonthProducts: List<ProductReport>,
    private val generalHistoryMatches: List<ProductSuggestion>,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val productSearchQuery: MutableState<String>,
) {
    /**
     * Needs a BoxScope in context, so it can only be invoked inside a Box content lambda, even
     * though the body itself lays out a Row.
     */
    @Composable
    context(_: BoxScope)
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With activeBasketTab.value equal to VILOES, this animates to accentBlue at 22%
            // opacity while estabColor animates to transparent; switching to ESTABELECIMENTOS
            // reverses both.
            val viloesColor by animateColorAsState(
                targetValue = if (activeBasketTab.value == BasketAnalysisTab.VILOES) accentBlue.copy(alpha = 0.22f) else Color.Transparent,
                label = "viloesTab",
            )
            // weight(1f) on both surfaces splits the width equally after the 4.dp gap. clip comes
            // before clickable so the touch ripple is cut to the same 11.dp corners as shape.
            // remember keeps one handler instance across recompositions.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .clickable(onClick = remember { SetViloesTab(activeBasketTab) }),
                shape = RoundedCornerShape(11.dp),
                color = viloesColor,
            ) {
                ViloesTabContent(filteredMonthProducts, generalHistoryMatches, textPrimary, textSecondary, productSearchQuery, activeBasketTab)
            }
            val estabColor by animateColorAsState(
                targetValue = if (activeBasketTab.value == BasketAnalysisTab.ESTABELECIMENTOS) accentBlue.copy(
                    alpha = 0.22f
                ) else Color.Transparent, label = "estabTab"
            )
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(11.dp))
                    .clickable(onClick = remember { SetEstabTab(activeBasketTab) }),
                shape = RoundedCornerShape(11.dp),
                color = estabColor,
            ) {
                EstabTabContent(textPrimary, textSecondary, activeBasketTab)
            }
        }
    }
}
