/*
 * Returns the existing popup WebView from shared state rather than building a new one, so the
 * state must be non-null when this runs.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class PopupWebViewFactory(private val popupWebView: MutableState<WebView?>) :
    (Context) -> WebView {
    override fun invoke(context: Context): WebView {
        return popupWebView.value!!
    }
}
