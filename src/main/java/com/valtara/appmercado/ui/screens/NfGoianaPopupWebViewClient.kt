package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WebViewClient exclusivo para o WebView popup que abre a página
 * de visualização individual de uma NFC-e.
 * Após carregar a página, executa o script de extração e, se houver
 * itens, repassa o resultado para processamento junto com uma ação
 * que fecha o popup.
 */
class NfGoianaPopupWebViewClient(
    private val scope: CoroutineScope,
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) : WebViewClient() {

    override fun onPageFinished(v: WebView?, currentUrl: String?) {
        scope.launch(Dispatchers.Main) {
            // Extraction waits 1.5 s after load, on Main for evaluateJavascript.
            delay(1500)
            v?.evaluateJavascript(extractSingleNfceScript) { result ->
                if (result != null && result.isNotBlank() && result != "null" && !result.contains("\"items\":[]")) {
                    // The popup is destroyed and cleared only after items were handed off.
                    processNfceExtraction(scope, viewModel, context, result) {
                        popupWebView.value?.destroy()
                        popupWebView.value = null
                    }
                }
            }
        }
    }
}
