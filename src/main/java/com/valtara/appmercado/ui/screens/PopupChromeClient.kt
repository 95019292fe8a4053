/*
 * Chrome client for the main portal WebView. It clears the loading flag once progress reaches 65
 * and turns each window the page asks to open into a second WebView. That child gets its own
 * settings, its own cookie permission and an NfGoianaPopupWebViewClient built from the same scope,
 * script, view model and popupWebView holder. It is handed back to WebView through the transport
 * message and then published in popupWebView for the UI to show.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class PopupChromeClient(
    private val isLoadingPage: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The flag clears before the page fully finishes: progress 70 or 100 clears it, while 64
        // leaves it as is. It is never set back to true here.
        if (newProgress >= 65) {
            isLoadingPage.value = false
        }
    }

    // Pages that open a new window get a separate WebView that is shown as a popup
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // Returning false tells WebView no window was created, so the request is dropped when the
        // message has no transport or there is no parent view.
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        val parentWebView = view ?: return false
        // The child uses the parent's context. Its settings mirror the main WebView's except
        // multiple-window support, which is left at its default.
        val childWebView = WebView(parentWebView.context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webViewClient = NfGoianaPopupWebViewClient(
                scope = scope,
                extractSingleNfceScript = extractSingleNfceScript,
                popupWebView = popupWebView,
                viewModel = viewModel,
                context = context
            )
        }
        // The transport gets the child before sendToTarget so WebView loads the requested page
        // into it. Returning true confirms the window exists.
        transport.webView = childWebView
        resultMsg?.sendToTarget()
        popupWebView.value = childWebView
        return true
    }
}
