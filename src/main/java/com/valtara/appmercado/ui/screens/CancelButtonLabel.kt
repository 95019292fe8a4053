/*
 * Builds the content for a cancel button: "Cancelar" shown in the palette's secondary text color.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Returns a RowScope lambda, the content slot type that Material 3 buttons take.
 */
internal fun cancelButtonLabel(
    palette: GlassPalette,
): @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = palette.textSecondary)
}
