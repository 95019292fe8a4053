/*
 * Exposes a pager's current page as a function that returns that index.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.pager.PagerState

internal class CurrentPageReader(private val state: PagerState) : () -> Int {
    override fun invoke(): Int = state.currentPage
}
