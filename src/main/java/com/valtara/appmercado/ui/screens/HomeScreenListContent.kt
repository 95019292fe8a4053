/*
 * Builds the home screen's lazy list from values and state handles passed in at construction, and
 * keeps no state of its own. invoke receives a LazyListScope and adds items in a fixed order:
 * header, new-session dialog item, actions, summary, list header, session rows or a placeholder,
 * and month selector. The MutableState fields are shared with the item composables, so selection,
 * filter, delete-target and dialog-flag changes made inside a row reach every other holder of the
 * same state. HomeSummaryItem, SessionListItem and MonthSelectorItem are built first and then
 * invoked with the item scope, while the other items are called with their arguments only.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed

/**
 * displayedSessions drives the session rows and the empty check, while sessions is passed only to
 * the month selector.
 */
internal class HomeScreenListContent(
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
) : (LazyListScope) -> Unit {

    // Item positions follow the order of the calls below. For example, with no filter or search
    // and 3 displayed sessions there are 9 items: 3 fixed, summary, list header, 3 rows and the
    // month selector. While filtering with no matches there are 6, because the summary is dropped
    // and the placeholder replaces the rows.
    override fun invoke(scope: LazyListScope) {
        // This item and the fixed ones after it get no key, so Compose identifies them by
        // position.
        scope.item {
            HomeHeaderItem(
                palette = palette,
                todayFormatted = todayFormatted
            )
        }

        scope.item {
            // Only the dialog flag is passed here.
            NewSessionDialogItem(showNewSessionDialog = showNewSessionDialog)
        }

        // onOpenReports is also handed to the summary, so both entry points reach the same
        // callback.
        scope.item {
            ActionsItem(
                palette = palette,
                onOpenReports = onOpenReports,
                showNfceOptionsDialog = showNfceOptionsDialog,
                clipboardManager = clipboardManager,
                onImportList = onImportList
            )
        }

        // While filtering or searching, the summary row is left out and all the month and year
        // totals go unused. The constructor still requires them.
        if (!isFilteringOrSearching) {
            scope.item {
                // The built object is invoked with this, the LazyItemScope of the enclosing item.
                HomeSummaryItem(
                    isViewingCurrentYear = isViewingCurrentYear,
                    palette = palette,
                    selectedYear = selectedYear,
                    onOpenReports = onOpenReports,
                    currentMonthName = currentMonthName,
                    currencyFormatter = currencyFormatter,
                    currentMonthTotal = currentMonthTotal,
                    momDiffPercentage = momDiffPercentage,
                    currentMonthCount = currentMonthCount,
                    currentAverageTicket = currentAverageTicket,
                    selectedYearTotal = selectedYearTotal,
                    selectedYearCount = selectedYearCount
                )(this)
            }
        }

        // The list header always appears, even when displayedSessions is empty. It shares the
        // selection set and active filter with the rows.
        scope.item {
            HomeListHeaderItem(
                palette = palette,
                isFilteringOrSearching = isFilteringOrSearching,
                displayedSessions = displayedSessions,
                selectedSessionIds = selectedSessionIds,
                activeFilter = activeFilter
            )
        }

        // Session ids become the item keys, so they must be unique within displayedSessions
        // because Compose rejects duplicate keys in one list. An empty list shows exactly one
        // HomeScreenGlassItem instead of any rows.
        if (displayedSessions.isEmpty()) {
            // The placeholder receives isFilteringOrSearching, so it can tell an empty result of
            // filtering or searching apart from having no sessions at all.
            scope.item {
                HomeScreenGlassItem(
                    palette = palette,
                    isFilteringOrSearching = isFilteringOrSearching
                )
            }
        } else {
            // Cada sessão usa seu id como chave estável da lista.
            scope.itemsIndexed(
                displayedSessions,
                key = { _, session -> session.id }
            ) { index, _ ->
                SessionListItem(
                    items = displayedSessions,
                    currencyFormatter = currencyFormatter,
                    timeDisplayFormat = timeDisplayFormat,
                    palette = palette,
                    onSessionClick = onSessionClick,
                    onEditSessionDate = onEditSessionDate,
                    selectedSessionIds = selectedSessionIds,
                    sessionToDelete = sessionToDelete
                )(this, index)
            }
        }

        // The month selector is always the last item. It receives the full sessions list rather
        // than the displayed subset used for the rows.
        scope.item {
            MonthSelectorItem(
                monthListState = monthListState,
                selectedYear = selectedYear,
                palette = palette,
                monthNames = monthNames,
                sessions = sessions,
                currentMonthYear = currentMonthYear,
                currencyFormatter = currencyFormatter,
                onMonthClick = onMonthClick
            )(this)
        }
    }
}
