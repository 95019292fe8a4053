/*
 * Animates the pager back one page, counted from currentPage when called.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * It suspends, so it must be launched from a coroutine.
 */
suspend fun scrollToPreviousPage(pagerState: PagerState, ): Unit {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
