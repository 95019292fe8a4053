/*
 * Renders a fixed bold "Desvincular" label with the same 8dp by 5dp padding and 10sp size as
 * LinkLabel, differing only in its text and in taking the caller's coral accent color.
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
internal fun UnlinkLabel(accentCoral: Color) {
    Text(
        text = "Desvincular",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        color = accentCoral,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}
