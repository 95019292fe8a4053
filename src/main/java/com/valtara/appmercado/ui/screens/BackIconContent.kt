/*
 * Passes onBack, the back arrow icon and the text "Voltar" to GlassIconButton; the auto-mirrored
 * arrow flips in right-to-left layouts.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import com.valtara.appmercado.ui.components.GlassIconButton

@Composable private fun BackIconContent(onBack:()->Unit){GlassIconButton(onBack,Icons.AutoMirrored.Filled.ArrowBack,"Voltar")}
