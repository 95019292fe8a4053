package com.valtara.appmercado.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Destrói o WebView do popup, se houver, e limpa o estado.
 */
internal class ClosePopupWebView(
    private val popupWebViewState: MutableState<WebView?>,
) : () -> Unit {
    override operator fun invoke() {
        // Destroy before clearing so the live view is still reachable. When no popup is open,
        // nothing is destroyed.
        popupWebViewState.value?.destroy()
        popupWebViewState.value = null
    }
}
