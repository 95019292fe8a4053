/*
 * Draws the minus icon for the quantity decrease button, labelled "Diminuir" for accessibility and
 * tinted with the palette's primary text colour.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

class DecreaseIcon(private val palette: GlassPalette) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Icon(Icons.Default.Remove, "Diminuir", tint = palette.textPrimary)
}
