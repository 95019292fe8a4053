/*
 * Draws the fixed Portuguese cancel label inside a row, using the palette's secondary text colour
 * and semibold weight.
 */
package com.valtara.appmercado.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class EstablishmentInputDialogCancelLabel(private val palette: GlassPalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Cancelar", color = palette.textSecondary, fontWeight = FontWeight.SemiBold)
    }
}
