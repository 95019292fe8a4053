/*
 * Draws the "Cancelar" label in the palette's secondary text color; invoke takes a RowScope to fit
 * row-scoped content slots but never uses it.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

private class CancelButtonText(
    private val palette: GlassPalette,
) {
    @Composable
    operator fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        Text("Cancelar", color = palette.textSecondary)
    }
}
