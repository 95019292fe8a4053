package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * This lambda only draws the cancel label for the cloud-restore dialog and carries no click
 * handler.
 */
internal fun CloudRestoreCancelButton(
    palette: GlassPalette
): @Composable RowScope.() -> Unit = {
            Text(text = "Cancelar", color = palette.textSecondary)
    }
