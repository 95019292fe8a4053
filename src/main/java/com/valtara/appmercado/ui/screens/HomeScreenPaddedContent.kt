/*
 * Supplies the body of a slot that hands over PaddingValues, such as a scaffold's content: a
 * LazyColumn that fills the available size and gets its rows from HomeScreenListContent. Each
 * constructor value is forwarded unchanged and under the same name, so the two classes' parameter
 * lists must change together. When this composable runs, a new HomeScreenListContent is built from
 * the current values, and LazyColumn then calls it with its LazyListScope to declare the items.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The fields match HomeScreenListContent in name, type and order, and this class only relays them.
 */
internal class HomeScreenPaddedContent(
    private val isFilteringOrSearching: Boolean,
    private val displayedSessions: List<com.valtara.appmercado.data.local.entity.ShoppingSession>,
    private val palette: com.valtara.appmercado.ui.components.GlassPalette,
    private val todayFormatted: String,
    private val showNewSessionDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val onOpenReports: () -> Unit,
    private val showNfceOptionsDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    private val onImportList: (String) -> Unit,
    private val isViewingCurrentYear: Boolean,
    private val selectedYear: Int,
    private val currentMonthName: String,
    private val currencyFormatter: java.text.NumberFormat,
    private val currentMonthTotal: Double,
    private val momDiffPercentage: Double?,
    private val currentMonthCount: Int,
    private val currentAverageTicket: Double,
    private val selectedYearTotal: Double,
    private val selectedYearCount: Int,
    private val selectedSessionIds: androidx.compose.runtime.MutableState<Set<Long>>,
    private val activeFilter: androidx.compose.runtime.MutableState<HomeListFilter>,
    private val timeDisplayFormat: java.text.SimpleDateFormat,
    private val onSessionClick: (Long) -> Unit,
    private val onEditSessionDate: (com.valtara.appmercado.data.local.entity.ShoppingSession, Long) -> Unit,
    private val sessionToDelete: androidx.compose.runtime.MutableState<com.valtara.appmercado.data.local.entity.ShoppingSession?>,
    private val monthListState: androidx.compose.foundation.lazy.LazyListState,
    private val monthNames: List<String>,
    private val sessions: List<com.valtara.appmercado.data.local.entity.ShoppingSession>,
    private val currentMonthYear: String,
    private val onMonthClick: (String) -> Unit,
) : @Composable (PaddingValues) -> Unit {

    // The override keeps @Composable to match the @Composable function type this class implements.
    // Without it, LazyColumn could not be called here.
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // innerPadding is applied as a modifier around the whole list, while contentPadding sits
        // inside the scrollable area. The 116 dp bottom inset lets the last item scroll clear of
        // the lower edge. spacedBy puts 18 dp between neighbouring items only, so 9 items give 8
        // gaps, or 144 dp in total.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 116.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            content = HomeScreenListContent(
                isFilteringOrSearching = isFilteringOrSearching,
                displayedSessions = displayedSessions,
                palette = palette,
                todayFormatted = todayFormatted,
                showNewSessionDialog = showNewSessionDialog,
                onOpenReports = onOpenReports,
                showNfceOptionsDialog = showNfceOptionsDialog,
                clipboardManager = clipboardManager,
                onImportList = onImportList,
                isViewingCurrentYear = isViewingCurrentYear,
                selectedYear = selectedYear,
                currentMonthName = currentMonthName,
                currencyFormatter = currencyFormatter,
                currentMonthTotal = currentMonthTotal,
                momDiffPercentage = momDiffPercentage,
                currentMonthCount = currentMonthCount,
                currentAverageTicket = currentAverageTicket,
                selectedYearTotal = selectedYearTotal,
                selectedYearCount = selectedYearCount,
                selectedSessionIds = selectedSessionIds,
                activeFilter = activeFilter,
                timeDisplayFormat = timeDisplayFormat,
                onSessionClick = onSessionClick,
                onEditSessionDate = onEditSessionDate,
                sessionToDelete = sessionToDelete,
                monthListState = monthListState,
                monthNames = monthNames,
                sessions = sessions,
                currentMonthYear = currentMonthYear,
                onMonthClick = onMonthClick
            )
        )
    }
}
