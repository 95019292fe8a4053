/*
 * Draws the search field's leading magnifier icon at 18 dp in the palette's accent blue.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

class SearchIconContent(private val palette: GlassPalette) {
    @Composable
    operator fun invoke() {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            Icons.Default.Search,
            null,
            Modifier.size(18.dp),
            palette.accentBlue
        )
    }
}
