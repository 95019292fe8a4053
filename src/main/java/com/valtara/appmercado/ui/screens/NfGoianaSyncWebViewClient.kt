/*
 * Drives the main WebView of the NF Goiana portal and opens NFC-e pages in a separate popup
 * WebView. onPageStarted resets the shared notes, months and flags for each navigation.
 * onPageFinished clears the loading flag, refreshes the title and detail flag, and injects the
 * hook script. Links that match an NFC-e pattern go into a new popup, whose client runs the
 * extraction script and passes any non-empty result to processNfceExtraction with a callback that
 * destroys the popup.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WebViewClient do portal NF Goiana.
 *
 * Intercepta navegação, abre páginas de NFC-e em um WebView popup
 * e detecta páginas de NFC-e individuais quando o usuário navega para
 * a visualização detalhada (XML Consulta Completa / DANF-e).
 */
class NfGoianaSyncWebViewClient(
    private val detectedNotes: MutableList<NfGoianaNote>,
    private val selectedMonths: MutableList<String>,
    private val isLoadingPage: MutableState<Boolean>,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val hookDocFiscalScript: String,
    private val pageTitle: MutableState<String>
) : WebViewClient() {

    /**
     * Notes and months collected for the previous page are dropped before the new page loads.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoadingPage.value = true
        detectedNotes.clear()
        selectedMonths.clear()
        // The check is case-sensitive, so both "DANFE" and "danfe" are tested; a URL with only
        // "DANFE" is marked as a detail page but is not sent to the popup, which checks only the
        // lowercase form.
        isViewingNfceDetail.value = url?.contains("xml-consulta-completa") == true ||
                url?.contains("render") == true ||
                url?.contains("DANFE") == true ||
                url?.contains("danfe") == true ||
                url?.contains("sites/nfce") == true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request or URL becomes an empty string, which matches nothing and ends in return
        // false.
        val urlString = request?.url?.toString() ?: ""

        val openInPopup = urlString.contains("xml-consulta-completa") ||
                urlString.contains("render") ||
                urlString.contains("danfe") ||
                urlString.contains("sites/nfce")

        if (openInPopup) {
            // Abre URLs de emissão/visualização de NFC-e em um WebView popup separado.
            val parentContext = view?.context ?: return false
            val popup = WebView(parentContext)
            popup.settings.javaScriptEnabled = true
            popup.settings.domStorageEnabled = true
            popup.settings.databaseEnabled = true
            popup.settings.useWideViewPort = true
            popup.settings.loadWithOverviewMode = true
            popup.settings.setSupportZoom(true)
            popup.settings.builtInZoomControls = true
            popup.settings.displayZoomControls = false
            popup.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // The CookieManager is shared by the whole process, so allowing third-party cookies
            // for the popup lets it use the main view's portal session.
            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            android.webkit.CookieManager.getInstance()
                .setAcceptThirdPartyCookies(popup, true)
            popup.webViewClient = object : WebViewClient() {
                override fun onPageFinished(v: WebView?, currentUrl: String?) {
                    scope.launch(Dispatchers.Main) {
                        // Waits 1.5 s after the page finishes and stays on the main thread, where
                        // evaluateJavascript must run.
                        delay(1500)
                        v?.evaluateJavascript(extractSingleNfceScript) { result ->
                            if (result != null && result.isNotBlank() && result != "null" && !result.contains("\"items\":[]")) {
                                processNfceExtraction(scope, viewModel, context, result) {
                                    popupWebView.value?.destroy()
                                    popupWebView.value = null
                                }
                            }
                        }
                    }
                }
            }
            popup.loadUrl(urlString)
            // Kept in shared state so the extraction callback can destroy it and set it back to
            // null.
            popupWebView.value = popup
            return true  // Cancela o redirecionamento no WebView principal
        }

        // Demais links são carregados no WebView principal
        if (urlString.isNotBlank()) {
            view?.loadUrl(urlString)
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoadingPage.value = false
        // Uses a fixed title when the view or its title is null.
        pageTitle.value = view?.title ?: "Nota Fiscal Goiana"
        // Detecta se a página atual é uma visualização detalhada de NFC-e individual
        isViewingNfceDetail.value = url?.contains("xml-consulta-completa") == true ||
                url?.contains("render") == true ||
                url?.contains("DANFE") == true ||
                url?.contains("danfe") == true ||
                url?.contains("sites/nfce") == true
        android.webkit.CookieManager.getInstance().flush()
        // Runs after every finished main page; its result is discarded.
        view?.evaluateJavascript(hookDocFiscalScript, null)
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: android.webkit.SslErrorHandler?,
        error: SslError?
    ) {
        // Any SSL error stops the load.
        handler?.cancel()
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        isLoadingPage.value = false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only main-frame failures end the loading state; errors in other resources leave it set.
        if (request?.isForMainFrame == true) {
            isLoadingPage.value = false
        }
    }
}
