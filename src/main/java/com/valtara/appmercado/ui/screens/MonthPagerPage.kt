/*
 * Builds the content lambda for the pager, one page per month key. Each page filters the shared
 * session list to its month and to the search text, then passes the result to MonthPageContent.
 * The callbacks edit the shared selection set, call the view model, or flag a month for the
 * create-session dialog. The selection is one MutableState shared by all pages, so it is kept when
 * paging.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.DatePickerHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The page index reads allMonths directly, so the pager's page count must not exceed
 * allMonths.size.
 */
internal fun monthPagerPage(
        allMonths: List<String>,
        palette: GlassPalette,
        onSessionClick: (Long) -> Unit,
        searchQuery: MutableState<String>,
        allSessions: State<List<ShoppingSession>>,
        selectedSessionIds: MutableState<Set<Long>>,
        viewModel: ShoppingViewModel,
        context: Context,
        showCreateSessionDialogForMonth: MutableState<String?>,
    ): @Composable PagerScope.(Int) -> Unit = { page ->
            val pageMonthKey = allMonths[page]
            val query = searchQuery.value.trim().lowercase()

            val monthSessions = allSessions.value.filter { it.monthYear == pageMonthKey }

            val filteredSessions = monthSessions.filter {
                // A blank query keeps every session of the month; the query is already trimmed and
                // lowercased, so "  Feira " matches as "feira".
                if (query.isBlank()) {
                    true
                } else {
                    // Sessions without a name are matched against this default label, so the query
                    // "compra" finds them.
                    val name = it.establishmentName ?: "Compra no Mercado"
                    name.lowercase().contains(query)
                }
            }

            MonthPageContent(
                monthKey = pageMonthKey,
                sessions = filteredSessions,
                selectedIds = selectedSessionIds.value,
                palette = palette,
                onSessionTap = remember(onSessionClick) {
                    { id: Long ->
                        // While a selection is active, taps toggle selection instead of opening the session
                        if (selectedSessionIds.value.isNotEmpty()) {
                            // With {3, 5} selected, tapping 7 gives {3, 5, 7} and tapping 5 gives
                            // {3}.
                            selectedSessionIds.value = if (selectedSessionIds.value.contains(id)) {
                                selectedSessionIds.value - id
                            } else {
                                selectedSessionIds.value + id
                            }
                        } else {
                            onSessionClick(id)
                        }
                    }
                },
                onSessionLongPress = remember {
                    { id: Long ->
                        selectedSessionIds.value = if (selectedSessionIds.value.contains(id)) {
                            // A long press toggles whether or not a selection exists, so on an
                            // empty set it starts selection mode; the state is read at call time,
                            // so remember needs no key.
                            selectedSessionIds.value - id
                        } else {
                            selectedSessionIds.value + id
                        }
                    }
                },
                onDeleteSession = { session -> viewModel.deleteSession(session) },
                onChangeDate = { session ->
                    DatePickerHelper.showDatePicker(context, session.timestamp) { newTimestamp ->
                        viewModel.updateSessionDate(session.id, newTimestamp)
                        // The confirmation toast formats the new timestamp as day/month/year in a
                        // Brazilian Portuguese locale.
                        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
                        Toast.makeText(
                            context,
                            "Data da compra alterada para ${sdf.format(Date(newTimestamp))}!",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
                onAddSession = remember(pageMonthKey) {
                    {
                        // Keyed on the month, so the remembered callback always flags this page's
                        // month rather than an earlier one.
                        showCreateSessionDialogForMonth.value = pageMonthKey
                    }
                },
            )
        }
