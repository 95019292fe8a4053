/*
 * Draws the bold 12 sp text "Concluir" in the given accent colour, and as a BoxScope extension it
 * can only be placed inside a Box.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Rótulo "Concluir" exibido dentro do GlassSurface. */
@Composable
internal fun BoxScope.ConcluirLabel(accentBlue: Color) {
    Text(
        text = "Concluir",
        color = accentBlue,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
