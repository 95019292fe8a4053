/*
 * Renders the label of the disconnect-account button in a row, using the palette's coral accent
 * with a semibold, medium label style.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

internal class DisconnectButtonContent(private val palette: GlassPalette) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Only this one Text is emitted, so the button shows no icon.
        Text(
            text = "Desconectar Conta Google",
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            color = palette.accentCoral
        )
    }
}
