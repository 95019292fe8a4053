package com.valtara.appmercado

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassPalette

// Rótulo "Cancelar" do botão de texto, na cor secundária da paleta.
internal class CancelButtonLabel(
    private val palette: GlassPalette
) {
    /**
     * Extension on RowScope, so it can be passed directly as a button's content.
     */
    @Composable operator fun RowScope.invoke() {
        Text("Cancelar", color = palette.textSecondary)
    }
}
