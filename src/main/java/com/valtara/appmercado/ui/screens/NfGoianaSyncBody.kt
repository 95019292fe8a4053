/*
 * Lays out the portal sync screen from state holders that the caller owns. They are passed by
 * reference, so the header, the WebView and the dock all read and write the same values. A header
 * card at the top gets the credential and selection state. A progress bar shows while a page loads
 * or an import runs, and the WebView fills the rest of the column. The action dock is drawn last
 * inside a Box, so it floats over the bottom of the WebView.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.valtara.appmercado.ui.components.GlassFloatingDock
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: the child pieces read or change every MutableState and
 * SnapshotStateList here, and Compose recomposes their readers when they change.
 */
internal class NfGoianaSyncBody(
    private val activeImports: SnapshotStateList<String>,
    private val palette: GlassPalette,
    private val hasSavedCreds: MutableState<Boolean>,
    private val context: Context,
    private val showCredentialsDialog: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val scope: CoroutineScope,
    private val detectedNotes: SnapshotStateList<NfGoianaNote>,
    private val selectedMonths: SnapshotStateList<String>,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val detailNfceUrl: MutableState<String>,
    private val isLoadingPage: MutableState<Boolean>,
    private val extractSingleNfceScript: String,
    private val popupWebView: MutableState<WebView?>,
    private val viewModel: ShoppingViewModel,
    private val hookDocFiscalScript: String,
    private val pageTitle: MutableState<String>,
    private val runDetection: Function0<Unit>,
    private val showReturnToReportDialog: MutableState<Boolean>
) {
    // Screen body: header card, loading bar and the portal WebView, with the action dock floating at the bottom
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The Box lets the dock overlap the column instead of taking space below it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                GlassSurface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(16.dp),
                    elevation = 2.dp,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // Built anew on each recomposition and called with the surface's content scope
                    // as its receiver.
                    NfGoianaSyncBoxContent(
                        palette,
                        hasSavedCreds,
                        context,
                        showCredentialsDialog,
                        webView,
                        scope,
                        detectedNotes,
                        selectedMonths,
                        isViewingNfceDetail,
                        detailNfceUrl
                    )(this)
                }
                // Reading both holders here makes this body recompose when loading starts or ends,
                // or when the import list becomes empty or non-empty. For example, one pending
                // import keeps the bar visible after the page finishes loading.
                if (isLoadingPage.value || activeImports.isNotEmpty()) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 2.dp)
                            .clip(RoundedCornerShape(4.dp)),
                        color = palette.accentBlue,
                        trackColor = palette.chipBg
                    )
                }
                // AndroidView calls the factory only when it first creates the view, so factories
                // built on later recompositions go unused. There is no update lambda, so nothing
                // here pushes later state into the existing view. weight(1f) gives the view the
                // height left after the header and the progress bar.
                AndroidView(
                    factory = NfGoianaWebViewFactory(
                        webView,
                        scope,
                        detailNfceUrl,
                        detectedNotes,
                        selectedMonths,
                        isLoadingPage,
                        isViewingNfceDetail,
                        extractSingleNfceScript,
                        popupWebView,
                        viewModel,
                        context,
                        hookDocFiscalScript,
                        pageTitle
                    ),
                    modifier = Modifier.weight(1f)
                )
            }
            // Declared after the Column, so it is drawn on top of the WebView. It shares
            // detectedNotes, webView and viewModel with the header and the factory.
            GlassFloatingDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                NfGoianaDockContent(
                    detectedNotes,
                    palette,
                    runDetection,
                    isViewingNfceDetail,
                    extractSingleNfceScript,
                    webView,
                    showReturnToReportDialog,
                    scope,
                    viewModel,
                    context
                )(this)
            }
        }
    }
}
