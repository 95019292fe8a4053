/*
 * Draws the material search icon at 16dp, tinted with the caller's secondary text color; being
 * private, it can be called only from code in this same file.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun SearchIcon(textSecondary: Color) {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = textSecondary
    )
}
