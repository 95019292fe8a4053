/*
 * Shows a fixed message that no other product was found, in 11sp text with the caller's secondary
 * color and 8dp vertical padding; as a LazyItemScope extension it can only be called from inside a
 * lazy list item.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.NoMoreProductsText(textSecondary: Color) {
    Text(
        text = "Nenhum outro produto encontrado.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = textSecondary,
        fontSize = 11.sp
    )
}
