/*
 * Renders the "Ficar nesta tela" label in the secondary text color as a RowScope receiver
 * function, fitting a Row-scoped content slot such as a button's.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassPalette

internal class StayOnScreenLabel(private val palette: GlassPalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = "Ficar nesta tela", color = palette.textSecondary)
    }
}
