/*
 * Closes the popup by destroying the held WebView, then clears the shared state that points to it.
 */
package com.valtara.appmercado.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class DismissPopupWebViewAction(
    private val popupWebView: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        popupWebView.value?.destroy()
        popupWebView.value = null
    }
}
