/*
 * Draws the inside of the restore button: a small blue download icon, a 6dp gap and a label.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

/**
 * The RowScope receiver matches OutlinedButton's content lambda, so the icon, spacer and text sit
 * side by side.
 */
@Composable
internal fun androidx.compose.foundation.layout.RowScope.RestoreLocalButtonContent(
    palette: GlassPalette
) {
    // contentDescription is null because the text next to it already names the action for
    // accessibility.
    Icon(
        imageVector = Icons.Default.CloudDownload,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = palette.accentBlue
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Restaurar Local",
        color = palette.textPrimary,
        fontWeight = FontWeight.SemiBold
    )
}
