/*
 * Renders a small bold green badge with a check mark and the fixed text "SEFAZ GO". It uses the
 * same padding, labelSmall style, 10 sp size and bold weight as the discount badge, so the two
 * badges look alike.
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

internal class ModernSessionReceiptCardSefazLabel(
    private val palette: GlassPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "✓ SEFAZ GO",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = palette.accentGreen,
        )
    }
}
