/*
 * Draws the small close icon that the search field's trailing button shows while the query is not
 * empty.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

class ClearIconContent(private val palette: GlassPalette) {
    @Composable
    operator fun invoke() {
        // The arguments are positional: "Limpar" is the accessibility description, the icon is 16
        // dp, and it takes the palette's secondary text tint.
        Icon(
            Icons.Default.Close,
            "Limpar",
            Modifier.size(16.dp),
            palette.textSecondary,
        )
    }
}
