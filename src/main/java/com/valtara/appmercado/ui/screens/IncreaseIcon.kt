/*
 * Draws the plus icon for the quantity increase button, labelled "Aumentar" for accessibility and
 * tinted with the palette's blue accent colour.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

class IncreaseIcon(private val palette: GlassPalette) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(Icons.Default.Add, "Aumentar", tint = palette.accentBlue)
}
