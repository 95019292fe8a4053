/*
 * Builds the WebView for the NF Goiana portal as a (Context) -> WebView factory, the shape
 * AndroidView expects. Each call creates a WebView and publishes it in the shared webView state.
 * It then registers a JavaScript bridge and enables scripting, storage, zoom and multiple windows.
 * It also accepts cookies and attaches NfGoianaSyncWebViewClient for page events and
 * PopupChromeClient for progress and new windows. Only then does it load the portal home page.
 * Both clients receive the same state holders, so loading flags, detected notes and the popup
 * WebView stay shared between them and the Compose UI.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class NfGoianaWebViewFactory(
    private val webView: MutableState<WebView?>,
    private val scope: CoroutineScope,
    private val detailNfceUrl: MutableState<String>,
    private val detectedNotes: SnapshotStateList<NfGoianaNote>,
    private val selectedMonths: SnapshotStateList<String>,
    private val isLoadingPage: MutableState<Boolean>,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val hookDocFiscalScript: String,
    private val pageTitle: MutableState<String>
) : (Context) -> WebView {

    override fun invoke(ctx: Context): WebView {
        val newWebView = WebView(ctx)
        // The holder is set before any setup so the bridge and page actions can reach this
        // instance. It is overwritten if the factory runs again.
        webView.value = newWebView

        // Exposed to page scripts as SomaAiBridge, and registered before loadUrl so the name
        // exists from the first page. The bridge receives the scope, the WebView holder and the
        // detailNfceUrl state.
        newWebView.addJavascriptInterface(
            DocFiscalBridge(scope, webView, detailNfceUrl),
            "SomaAiBridge"
        )

    newWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Multiple-window support together with automatic window opening routes a page's
            // new-window requests to PopupChromeClient.onCreateWindow, instead of loading them in
            // place.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            // Compatibility mode lets an HTTPS page load some HTTP subresources that the strict
            // mode would block.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it must name this instance. The
        // popup WebView repeats the call for itself.
        CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, true)

        newWebView.webViewClient = NfGoianaSyncWebViewClient(
            detectedNotes = detectedNotes,
            selectedMonths = selectedMonths,
            isLoadingPage = isLoadingPage,
            isViewingNfceDetail = isViewingNfceDetail,
            scope = scope,
            extractSingleNfceScript = extractSingleNfceScript,
            popupWebView = popupWebView,
            viewModel = viewModel,
            context = context,
            hookDocFiscalScript = hookDocFiscalScript,
            pageTitle = pageTitle
        )

        newWebView.webChromeClient = PopupChromeClient(
            isLoadingPage = isLoadingPage,
            scope = scope,
            extractSingleNfceScript = extractSingleNfceScript,
            popupWebView = popupWebView,
            viewModel = viewModel,
            context = context
        )

        // Loading starts only after the clients and the bridge are attached, so the first page's
        // events and script interface are already in place.
        newWebView.loadUrl("https://nfgoiana.economia.go.gov.br/")
        return newWebView
    }
}
