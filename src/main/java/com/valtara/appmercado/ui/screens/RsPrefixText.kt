/*
 * Renders the bold "R$ " currency prefix at 13 sp in the palette's blue accent, as a composable
 * lambda that can fill a text slot.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

class RsPrefixText(private val palette: GlassPalette) : @Composable () -> Unit {
    @Composable
    override fun invoke() = Text("R$ ", color = palette.accentBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
