/*
 * Renders a semibold "Não" label in the palette's secondary text colour, taking a RowScope so it
 * can serve as row content.
 */
package com.valtara.appmercado

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.valtara.appmercado.ui.components.GlassPalette

internal class ExitCancelLabel(private val palette: GlassPalette) {
    @Composable
    public fun invoke(scope: RowScope) {
        Text(
            "Não",
            color = palette.textSecondary,
            fontWeight = FontWeight.SemiBold
        )
    }
}
