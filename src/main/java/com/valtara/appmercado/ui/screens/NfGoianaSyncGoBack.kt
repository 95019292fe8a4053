/*
 * Moves the shared WebView back one history entry, or does nothing while it is null.
 */
package com.valtara.appmercado.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class NfGoianaSyncGoBack(
    private val webView: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        webView.value?.goBack()
    }
}
