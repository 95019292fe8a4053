/*
 * Returns the content slot for the disconnect dialog's cancel button, run with a RowScope
 * receiver. It draws a single label in the palette's secondary text color.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

internal fun DisconnectCancelButton(
    palette: GlassPalette
): @Composable RowScope.() -> Unit = {
            Text(text = "Cancelar", color = palette.textSecondary)
    }
