/*
 * Supplies the search field's trailing slot. A clear button appears only while the shared query
 * has text.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.valtara.appmercado.ui.components.GlassPalette

class SearchTrailingIcon(private val searchQuery: MutableState<String>, private val palette: GlassPalette) {
    @Composable
    operator fun invoke() {
        // With an empty query this emits nothing, so the field shows no trailing icon. remember
        // reuses one ClearSearchAction across recompositions.
        if (searchQuery.value.isNotEmpty()) {
            IconButton(
                onClick = remember { ClearSearchAction(searchQuery) },
                content = { ClearIconContent(palette)() }
            )
        }
    }
}
