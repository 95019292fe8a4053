/*
 * Shows or hides the search field below the top bar, driven by the shared expanded flag.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.components.GlassPalette

class TopBarSearchSlot(private val isSearchExpanded: MutableState<Boolean>, private val palette: GlassPalette, private val searchQuery: MutableState<String>) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // ColumnScope's AnimatedVisibility expands and fades the field in or out by default. The
        // content lambda's AnimatedVisibilityScope receiver is what lets the with block call
        // SearchFieldContent's extension invoke.
        scope.AnimatedVisibility(
            visible = isSearchExpanded.value,
            content = { with(SearchFieldContent(palette, searchQuery)) { invoke() } }
        )
    }
}
