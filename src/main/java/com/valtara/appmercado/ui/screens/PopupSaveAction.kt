/*
 * Save action for the popup, shaped as a plain () -> Unit. It evaluates the extraction script in
 * the current popup WebView and hands the JSON result to processNfceExtraction.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class PopupSaveAction(
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val scope: CoroutineScope,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        popupWebView.value?.evaluateJavascript(extractSingleNfceScript) { resultJson ->
            processNfceExtraction(scope, viewModel, context, resultJson) {
                // The WebView is destroyed while the state still references it, and only then is
                // the state cleared.
                popupWebView.value?.destroy()
                popupWebView.value = null
            }
        }
    }
}
