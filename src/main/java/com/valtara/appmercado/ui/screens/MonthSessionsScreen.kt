package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.EstablishmentInputDialog
import com.valtara.appmercado.ui.components.GlassFloatingDock
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The purchases of one month, in a pager over every month that has purchases (and the selected
 * one). The page shown is the selected month: a swipe or an arrow selects its month in the view
 * model. Long presses select purchases for the dock's batch delete; the dock adds a purchase in
 * the month shown.
 */
@Composable
fun MonthSessionsScreen(
    viewModel: ShoppingViewModel,
    monthYear: String,
    onBack: () -> Unit,
    onSessionClick: (Long) -> Unit
) {
    val palette = glassPalette()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allSessions = viewModel.allSessions.collectAsState()
    val suggestions by viewModel.establishmentSuggestions.collectAsState(initial = emptyList())
    val allMonths = (allSessions.value.map { it.monthYear } + monthYear).distinct().sortedWith { a, b -> MonthComparator(a, b) }
    // Not keyed on monthYear: selecting the month of a new page recomposes with that month.
    val pagerState = rememberPagerState(initialPage = allMonths.indexOf(monthYear).coerceAtLeast(0)) { allMonths.size }
    val activeMonth = allMonths.getOrNull(pagerState.currentPage) ?: monthYear
    val monthFormat = SimpleDateFormat("MM/yyyy", Locale.getDefault())
    val activeMonthStart = monthFormat.parse(activeMonth)!!
    val formattedMonthName = SimpleDateFormat("MMMM", Locale("pt", "BR")).format(activeMonthStart)
        .replaceFirstChar { it.uppercase() }
    val activeYearString = activeMonth.substringAfter('/')

    val searchQuery = remember { mutableStateOf("") }
    val isSearchExpanded = remember { mutableStateOf(false) }
    val selectedSessionIds = remember { mutableStateOf(emptySet<Long>()) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val showCreateSessionDialogForMonth = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(pagerState, allMonths) {
        // A page added or dropped before the selected month moves it: show it again before selecting from the page.
        pagerState.scrollToPage(allMonths.indexOf(monthYear))
        snapshotFlow(CurrentPageReader(pagerState)).collect(MonthSelectCollector(allMonths, viewModel))
    }

    AmbientGlassBackground {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { MonthSessionsTopBarContent(formattedMonthName, activeYearString, onBack, isSearchExpanded, searchQuery, palette)() },
            bottomBar = {
                GlassFloatingDock {
                    FloatingDockContent(
                        selectedSessionIds, formattedMonthName, palette, activeMonth,
                        showBatchDeleteConfirm, showCreateSessionDialogForMonth
                    )(this)
                }
            }
            // The parts are called from lambdas: a class whose supertype is a composable function
            // type is given the composer only on its own invoke, not on the interface's.
        ) { paddingValues ->
            MonthSessionsContent(
                formattedMonthName, activeYearString, pagerState, allMonths, palette, scope, onSessionClick,
                searchQuery, allSessions, selectedSessionIds, viewModel, context, showCreateSessionDialogForMonth
            )(paddingValues)
        }
    }

    if (showBatchDeleteConfirm.value) {
        DeleteConfirmDialog(
            palette = palette,
            title = "Excluir ${selectedSessionIds.value.size} compra(s)?",
            message = "As compras selecionadas e seus itens serão apagados.",
            onDismiss = DismissBatchDeleteConfirm(showBatchDeleteConfirm),
            onConfirm = ConfirmBatchDelete(allSessions, selectedSessionIds, viewModel, showBatchDeleteConfirm)
        )
    }

    showCreateSessionDialogForMonth.value?.let { month ->
        // Today when the month is the current one, else the month's first day at noon.
        val initialTimestamp = if (month == monthFormat.format(Date())) System.currentTimeMillis()
        else monthFormat.parse(month)!!.time + 12 * 60 * 60 * 1000L
        EstablishmentInputDialog(
            title = "Nova Compra",
            initialTimestamp = initialTimestamp,
            allowDateSelection = true,
            confirmButtonText = "Criar Compra",
            suggestions = suggestions,
            onDismiss = { showCreateSessionDialogForMonth.value = null },
            onConfirm = { name, timestamp ->
                showCreateSessionDialogForMonth.value = null
                viewModel.createNewSession(name, customTimestamp = timestamp, specificMonthYear = month)
            }
        )
    }
}
