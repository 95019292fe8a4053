/*
 * Renders a fixed bold "+ Vincular" text label; the caller supplies only its color, while the 8dp
 * by 5dp padding and 10sp size are fixed here, matching those of UnlinkLabel.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LinkLabel(accentBlue: Color) {
    Text(
        text = "+ Vincular",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = accentBlue,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}
