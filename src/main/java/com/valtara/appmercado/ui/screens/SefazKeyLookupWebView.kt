package com.valtara.appmercado.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The SEFAZ GO consultation page in a WebView, built once and held in [webView] for the fill
 * button and the top bar. Each finished page gets the complete key filled in (on the consultation
 * page) and [extractScript] run; what the script hands back goes to processExtraction, which
 * imports the receipt the page shows.
 */
@Composable
internal fun SefazKeyLookupWebView(
    context: Context,
    progressFraction: MutableFloatState,
    isLoadingPage: MutableState<Boolean>,
    cleanKey: String,
    extractScript: String,
    webView: MutableState<WebView?>,
    scope: CoroutineScope,
    isExtracting: MutableState<Boolean>,
    viewModel: ShoppingViewModel,
    extractionMessage: MutableState<String>,
    onSessionImported: (Long) -> Unit
) {
    // The clients outlive this composition, so they read the key as it is now.
    val currentKey by rememberUpdatedState(cleanKey)
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        isLoadingPage.value = true
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        isLoadingPage.value = false
                        if (currentKey.length == 44 && url.orEmpty().contains("consulta-completa")) {
                            autoFillKeyInPage(webView, currentKey)
                        }
                        view?.evaluateJavascript(extractScript) { json ->
                            processExtraction(scope, isExtracting, viewModel, extractionMessage, context, onSessionImported, json)
                        }
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        progressFraction.floatValue = newProgress / 100f
                    }
                }
                webView.value = this
                // The load comes last so the first page's callbacks reach the clients set above.
                loadUrl("https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfe/consulta-completa")
            }
        }
    )
}
