/*
 * Draws a small pill-shaped "Conectado" label in the palette's green accent. Its invoke is
 * composable, so callers can hold one instance and call it like a composable function.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

internal class ConnectedBadge(
    private val palette: GlassPalette,
) {
    @Composable
    operator fun invoke() {
        // RoundedCornerShape(50) means a 50 percent corner radius, which gives fully round ends.
        // The fill at 0.18 alpha and the border at 0.45 alpha are lighter tints of the same green
        // as the full-strength text.
        Surface(
            shape = RoundedCornerShape(50),
            color = palette.accentGreen.copy(alpha = 0.18f),
            border = BorderStroke(1.dp, palette.accentGreen.copy(alpha = 0.45f)),
        ) {
            // The 9.sp bold text with 6 by 2 dp padding keeps the badge compact beside other
            // content.
            Text(
                text = "Conectado",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = palette.accentGreen,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
