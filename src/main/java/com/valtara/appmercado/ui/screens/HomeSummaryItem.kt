/*
 * Wraps the home summary card as a lazy-list item. The constructor captures month and year figures
 * computed by the caller, and invoke draws a full-width rounded glass surface around
 * HomeSummaryContent. All fields are vals, so new figures need a new instance.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * momDiffPercentage is nullable, so the month-over-month change may be absent, and it is passed on
 * unchanged.
 */
internal class HomeSummaryItem(
    private val isViewingCurrentYear: Boolean,
    private val palette: GlassPalette,
    private val selectedYear: Int,
    private val onOpenReports: () -> Unit,
    private val currentMonthName: String,
    private val currencyFormatter: NumberFormat,
    private val currentMonthTotal: Double,
    private val momDiffPercentage: Double?,
    private val currentMonthCount: Int,
    private val currentAverageTicket: Double,
    private val selectedYearTotal: Double,
    private val selectedYearCount: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The content call passes arguments by position, in constructor order. Several arguments
        // share type Double or Int, so a swapped pair would still compile.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(22.dp),
            contentPadding = PaddingValues(20.dp)
        ) {
            // Summary card body: current month and selected year figures
            HomeSummaryContent(
                isViewingCurrentYear,
                palette,
                selectedYear,
                onOpenReports,
                currentMonthName,
                currencyFormatter,
                currentMonthTotal,
                momDiffPercentage,
                currentMonthCount,
                currentAverageTicket,
                selectedYearTotal,
                selectedYearCount
            )
        }
    }
}
