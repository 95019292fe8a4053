/*
 * Confirms the return to the report by hiding the dialog, then moving the main WebView back one
 * page when its history allows it.
 */
package com.valtara.appmercado.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class ReturnToReportAction(
    private val showReturnToReportDialog: MutableState<Boolean>,
    private val webView: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        showReturnToReportDialog.value = false
        if (webView.value?.canGoBack() == true) {
            webView.value?.goBack()
        }
    }
}
