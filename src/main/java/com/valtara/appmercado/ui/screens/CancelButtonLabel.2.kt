package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Content of the cancel TextButton on the backup screen.
 */
@Composable
internal fun RowScope.CancelButtonLabel(palette: GlassPalette) {
    // Uses the palette's secondary text color; the label is hardcoded, not a string resource.
    Text(text = "Cancelar", color = palette.textSecondary)
}
