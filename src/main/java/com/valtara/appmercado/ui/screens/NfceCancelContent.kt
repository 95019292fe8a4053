/*
 * Draws a single "Cancelar" label in the palette's secondary text color, with no icon, inside the
 * row.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun RowScope.NfceCancelContent(palette: GlassPalette) {
    Text("Cancelar", color = palette.textSecondary)
}
