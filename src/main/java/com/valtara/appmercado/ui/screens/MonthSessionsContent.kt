/*
 * Draws the month sessions screen inside the padding it is given: a header with the month name,
 * the year and previous/next controls sits above a full-size horizontal pager. One pager state
 * drives both parts. The header's buttons are enabled from the current page, and its click
 * handlers are built from the coroutine scope and that state. Each page is built by
 * monthPagerPage, which gets the shared search, session, selection and dialog state unchanged.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable function of PaddingValues, so an instance can be passed wherever content
 * that takes padding is expected. The state is passed in as MutableState so that pages can write
 * to shared values.
 */
internal class MonthSessionsContent(
    private val formattedMonthName: String,
    private val activeYearString: String,
    private val pagerState: PagerState,
    private val allMonths: List<String>,
    private val palette: GlassPalette,
    private val scope: CoroutineScope,
    private val onSessionClick: (Long) -> Unit,
    private val searchQuery: MutableState<String>,
    private val allSessions: State<List<ShoppingSession>>,
    private val selectedSessionIds: MutableState<Set<Long>>,
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val showCreateSessionDialogForMonth: MutableState<String?>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(6.dp))
            // The month list's bounds decide which buttons work. With twelve months, lastIndex is
            // 11, so page 0 turns off previous and page 11 turns off next.
            MonthNavigatorHeader(
                monthName = formattedMonthName,
                year = activeYearString,
                canGoPrevious = pagerState.currentPage > 0,
                canGoNext = pagerState.currentPage < allMonths.lastIndex,
                palette = palette,
                onPrevious = ScrollToPreviousPageClick(scope, pagerState),
                onNext = AnimateToNextPageClick(scope, pagerState)
            )
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                monthPagerPage(
                    allMonths = allMonths,
                    palette = palette,
                    onSessionClick = onSessionClick,
                    searchQuery = searchQuery,
                    allSessions = allSessions,
                    selectedSessionIds = selectedSessionIds,
                    viewModel = viewModel,
                    context = context,
                    showCreateSessionDialogForMonth = showCreateSessionDialogForMonth
                )(this, page)
            }
        }
    }
}
