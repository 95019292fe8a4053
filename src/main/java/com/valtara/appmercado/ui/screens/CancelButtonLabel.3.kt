package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Neutral label in the secondary text colour, unlike the coral forget label.
 */
internal class CancelButtonLabel(private val palette: GlassPalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = "Cancelar", color = palette.textSecondary)
    }
}
