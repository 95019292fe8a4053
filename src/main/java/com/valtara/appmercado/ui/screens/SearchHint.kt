/*
 * Shows placeholder text asking to filter purchases by market, in the palette's secondary text
 * color at 13 sp.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun SearchHint(palette: GlassPalette) {
    Text(
        text = "Filtrar compras por mercado...",
        color = palette.textSecondary,
        fontSize = 13.sp,
    )
}
