/*
 * Renders a glass back-arrow button that runs onBack when tapped.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassIconButton

@Composable
internal fun BackNavIcon(onBack: () -> Unit) {
    // The auto-mirrored icon flips in right-to-left layouts.
    GlassIconButton(
        onClick = onBack,
        icon = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Voltar",
    )
}
