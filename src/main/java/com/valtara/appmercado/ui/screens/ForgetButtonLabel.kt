/*
 * Renders the coral "Esquecer" label as a RowScope receiver function, so an instance fits a
 * Row-scoped content slot such as a button's.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassPalette

internal class ForgetButtonLabel(private val palette: GlassPalette) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = "Esquecer", color = palette.accentCoral)
    }
}
