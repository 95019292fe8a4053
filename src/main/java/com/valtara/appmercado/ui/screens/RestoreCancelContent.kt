package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Cancel button label, drawn in the secondary text colour.
 */
@Composable
internal fun RowScope.RestoreCancelContent(palette: GlassPalette) {
    Text("Cancelar", color = palette.textSecondary)
}
