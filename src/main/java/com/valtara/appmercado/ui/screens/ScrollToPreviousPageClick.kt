/*
 * A no-argument click callback that animates the pager back.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToPreviousPageClick(
                    private val scope: CoroutineScope,
                    private val pagerState: PagerState,
                ) : () -> Unit {
                    override fun invoke() {
                        // The scroll suspends, so it launches in the given scope, targeting one
                        // page before the page current at click time.
                        scope.launch {
                            pagerState.animateScrollToPage(pagerState.currentPage - 1)
                        }
                    }
                }
