/*
 * Fills a lazy row with one pill per entry of monthNames for the selected year. Each pill rebuilds
 * its month key from its position, then uses it to total the matching sessions, mark the current
 * month and send clicks to onMonthClick. Sessions from other years never match a key, so they add
 * nothing.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

// Construye la fila horizontal de meses del historial.
internal class MonthHistoryRowContent(
    private val monthNames: List<String>,
    private val selectedYear: Int,
    private val sessions: List<ShoppingSession>,
    private val currentMonthYear: String,
    private val currencyFormatter: NumberFormat,
    private val palette: GlassPalette,
    private val onMonthClick: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val itemsList = monthNames.indices.toList()

        // With key = null the row keys items by position, and every item gets the null content
        // type from NullItemType.
        lazyRow.items(
            count = itemsList.size,
            key = null,
            contentType = ItemContentTypeLookup(NullItemType, itemsList)
        ) { index ->
            val monthIndex = itemsList[index]
            // For example, index 2 gives "03/" followed by selectedYear. This must equal
            // ShoppingSession.monthYear exactly, including the zero-padded month, or that month
            // shows no sessions.
            val monthYear = String.format("%02d/%d", monthIndex + 1, selectedYear)
            val monthName = monthNames[monthIndex]
            val monthSessions = sessions.filter { it.monthYear == monthYear }
            val total = monthSessions.sumOf { it.totalAmount }
            val isSelected = monthYear == currentMonthYear
            val monthSessionCount = monthSessions.size
            // Keying remember on both values keeps the same MonthClickAction instance until the
            // callback or the month key changes.
            val monthClickAction = remember(onMonthClick, monthYear) {
                MonthClickAction(onMonthClick, monthYear)
            }
            MonthHistoryPill(
                monthName,
                total,
                monthSessionCount,
                isSelected,
                currencyFormatter,
                palette,
                monthClickAction
            )
        }
    }
}
