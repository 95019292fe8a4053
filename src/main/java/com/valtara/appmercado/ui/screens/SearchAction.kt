/*
 * Draws a search toggle button in a row that opens or closes the search held in shared state, and
 * clears the query when closing.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valtara.appmercado.ui.components.GlassIconButton

@Composable
internal fun RowScope.SearchAction(
    isSearchExpandedState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
) {
    // The lambda is remembered without keys, so it stays bound to the state objects passed on the
    // first composition.
    val onToggleSearch =
        remember {
            {
                val nextValue = !isSearchExpandedState.value
                isSearchExpandedState.value = nextValue
                // Closing resets the query to an empty string, while opening keeps the current
                // text.
                if (!nextValue) searchQueryState.value = ""
            }
        }
    // The button is highlighted while the search is open or while a non-blank query remains.
    GlassIconButton(
        onClick = onToggleSearch,
        icon = if (isSearchExpandedState.value) Icons.Default.Close else Icons.Default.Search,
        contentDescription = "Buscar no mês",
        highlighted = isSearchExpandedState.value || searchQueryState.value.isNotBlank(),
    )
}
