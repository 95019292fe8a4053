/*
 * Draws the outlined delete icon at 18 dp in the palette's coral accent, as a composable lambda
 * object for an icon button slot.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

internal class ModernSessionReceiptCardDeleteIcon(
    private val palette: GlassPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            Icons.Filled.DeleteOutline,
            contentDescription = "Excluir Compra",
            modifier = Modifier.size(18.dp),
            tint = palette.accentCoral.copy(alpha = 0.85f),
        )
    }
}
