/*
 * Returns the content slot for the paste-from-clipboard button, run in the RowScope that the
 * button supplies. It draws an 18 dp paste icon tinted with the palette's blue accent, then an 8
 * dp gap. After the gap comes the label in the primary text color. Because the three children sit
 * in a row, the gap separates the icon from the text horizontally.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

internal fun PasteFromClipboardButton(
    palette: GlassPalette
): @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.ContentPaste, contentDescription = null, modifier = Modifier.size(18.dp), tint = palette.accentBlue)
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "Colar da Área de Transferência", color = palette.textPrimary)
    }
