/*
 * Wraps one purchase import as a no-argument callable, so an instance can be passed straight to a
 * button's onClick. Each call runs importCurrentNfcePage with the extraction script, WebView
 * holder, detail-view and dialog flags, coroutine scope, view model and context captured at
 * construction.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class ImportNfcePageAction(
    private val extractSingleNfceScript: String,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val showReturnToReportDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        // Passes the state holders themselves, not their current values, so the import works with
        // whatever WebView and flags are set when the click happens.
        importCurrentNfcePage(
            extractionScript = extractSingleNfceScript,
            isViewingNfceDetail = isViewingNfceDetail,
            webViewState = webView,
            showReturnToReportDialog = showReturnToReportDialog,
            scope = scope,
            viewModel = viewModel,
            context = context
        )
    }
}
