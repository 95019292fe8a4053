/*
 * Draws the financial report top bar: a GlassTopBar with a fixed title and a back button. Pressing
 * the button calls onBack.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable

import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassTopBar

/**
 * Barra superior com botão de voltar e título do relatório.
 */
@Composable
private fun ReportsTopBar(onBack: () -> Unit) {
    // onBack goes straight to the button, so the caller decides what going back does.
    GlassTopBar(
        title = "Relatório Financeiro Inteligente",
        navigationIcon = {
            GlassIconButton(
                onClick = onBack,
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Voltar"
            )
        }
    )
}
