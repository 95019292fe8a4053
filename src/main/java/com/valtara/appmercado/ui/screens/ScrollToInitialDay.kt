/*
 * Scrolls the chart so the slot of the requested day is centred in the visible width.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal suspend fun scrollToInitialDay(
    day: Int?,
    data: List<DailyData>,
    localDensity: Density,
    scrollState: ScrollState,
    slot: Dp,
    visibleChartWidth: Dp
) {
    // With no day given, day 15 is used if at least 15 entries exist, otherwise day 1.
    val targetDay = day ?: if (data.size >= 15) 15 else 1
    val slotPx = with(localDensity) { slot.toPx() }
    val visibleWidthPx = with(localDensity) { visibleChartWidth.toPx() }
    // Day 10 with 40 px slots and a 300 px view gives 360 − 150 + 20 = 230 px; early days go
    // negative and are clamped to 0.
    val targetX = (targetDay - 1) * slotPx - visibleWidthPx / 2 + slotPx / 2
    scrollState.scrollTo(targetX.toInt().coerceAtLeast(0))
}
