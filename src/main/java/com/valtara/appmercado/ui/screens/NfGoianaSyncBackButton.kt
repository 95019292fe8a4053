/*
 * Back button that, while an NFC-e detail is shown, steps back through the WebView's history
 * before leaving the screen; otherwise it calls onBack directly.
 */
package com.valtara.appmercado.ui.screens

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.components.GlassIconButton

internal class NfGoianaSyncBackButton(
    private val onBack: () -> Unit,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
) {
    @Composable
    fun invoke() {
        GlassIconButton(
            onClick = {
                // While an NFC-e detail page is open, go back inside the WebView first
                if (isViewingNfceDetail.value) {
                    // With no WebView or no history left, the click falls back to onBack, so it
                    // still leaves the screen.
                    if (webView.value?.canGoBack() == true) webView.value?.goBack()
                    else onBack()
                } else {
                    onBack()
                }
            },
            icon = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
        )
    }
}
