/*
 * Row content for the gallery option: an 18 dp icon tinted with the palette's blue accent, an 8 dp
 * gap, then a label in the primary text color, placed left to right by the enclosing row.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun RowScope.NfceGalleryContent(palette: GlassPalette) {
    // A null content description keeps the icon out of accessibility reading, so the text label
    // alone names the option.
    Icon(Icons.Default.Image, null, modifier = Modifier.size(18.dp), tint = palette.accentBlue)
    Spacer(Modifier.width(8.dp))
    Text("Escolher Foto da Galeria", color = palette.textPrimary)
}
