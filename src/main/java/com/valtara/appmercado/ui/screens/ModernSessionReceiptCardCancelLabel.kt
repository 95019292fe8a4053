/*
 * Renders the "Cancelar" text in the palette's secondary text color, as a composable that takes
 * RowScope, the receiver type of Material3 button content slots.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassPalette

internal class ModernSessionReceiptCardCancelLabel(
    private val palette: GlassPalette,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("Cancelar", color = palette.textSecondary)
    }
}
