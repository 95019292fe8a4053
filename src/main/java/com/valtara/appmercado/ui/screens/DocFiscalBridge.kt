package com.valtara.appmercado.ui.screens

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Bridge JS↔Kotlin: JS chama onDocFiscalClick(url, details, rowIdx).
 * Thread: @JavascriptInterface roda em thread de background; o tratamento é despachado para Main.
 */
class DocFiscalBridge(
    private val scope: CoroutineScope,
    private val webViewState: MutableState<WebView?>,
    private val detailNfceUrlState: MutableState<String>,
) {
    /**
     * Page JavaScript calls this on a WebView background thread. Only methods with this annotation
     * are visible to JS.
     */
    @JavascriptInterface
    fun onDocFiscalClick(url: String, details: String, rowIdx: Int) {
        // WebView and Compose state are touched only on Main. The JS call returns before the
        // handler runs.
        scope.launch(Dispatchers.Main) {
            handleDocFiscalClick(webViewState, detailNfceUrlState, url, details, rowIdx)
        }
    }
}
