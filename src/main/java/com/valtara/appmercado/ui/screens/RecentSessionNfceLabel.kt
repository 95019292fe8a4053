/*
 * Renders a fixed "NFC-e" tag in the palette's green accent, bold and very small, with horizontal
 * padding so the text does not touch neighbouring content.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun RecentSessionNfceLabel(palette: GlassPalette) {
    // The explicit 9.sp fontSize overrides the size from labelSmall, while that style still
    // supplies the other text attributes.
    Text(
        "NFC-e",
        color = palette.accentGreen,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
    )
}
