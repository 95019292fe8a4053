/*
 * Draws a small trash icon tinted with the palette's coral accent; it takes no click handler, so
 * any delete action must be wired up by the caller.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun RecentSessionDeleteIcon(palette: GlassPalette) {
    // The description "Excluir" is what screen readers announce for this icon.
    Icon(
        Icons.Default.Delete,
        contentDescription = "Excluir",
        tint = palette.accentCoral.copy(alpha = 0.8f),
        modifier = Modifier.size(18.dp)
    )
}
