/*
 * Builds a composable lambda that draws the GlassTopBar of the sync screen, reading Compose state
 * so the bar recomposes when imports, page loading or the page title change. The subtitle picks
 * one text by priority. The navigation slot builds NfGoianaSyncBackButton and invokes it with the
 * back callback, WebView and detail-view state. The actions slot passes the same state holders on
 * to GlassTopBarContent, so both slots act on the state the caller owns rather than on their own.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassTopBar
import kotlinx.coroutines.CoroutineScope

// GlassTopBar of the Nota Fiscal Goiana sync screen; the subtitle shows
// running imports, page loading or the current page title.
internal fun NfGoianaSyncTopBar(
    activeImports: SnapshotStateList<String>,
    isLoadingPage: MutableState<Boolean>,
    pageTitle: MutableState<String>,
    onBack: () -> Unit,
    isViewingNfceDetail: MutableState<Boolean>,
    webView: MutableState<WebView?>,
    runDetection: () -> Unit,
    palette: GlassPalette,
    showCredentialsDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    detectedNotes: SnapshotStateList<NfGoianaNote>,
    selectedMonths: SnapshotStateList<String>,
    context: Context,
    detailNfceUrl: MutableState<String>,
    showInfoDialog: MutableState<Boolean>,
): @Composable () -> Unit = {
        GlassTopBar(
            title = "Nota Fiscal Goiana",
            subtitle = when {
                // Running imports win over loading and the page title: with two entries in
                // activeImports the subtitle reads "Importando produtos (2 em andamento)..." even
                // while a page is still loading.
                activeImports.isNotEmpty() -> "Importando produtos (${activeImports.size} em andamento)..."
                // Only reached when no import is running; once loading ends, the current pageTitle
                // value is shown instead.
                isLoadingPage.value -> "Carregando portal..."
                else -> pageTitle.value
            },
            navigationIcon = { NfGoianaSyncBackButton(
            onBack             = onBack,
            isViewingNfceDetail = isViewingNfceDetail,
            webView            = webView,
        ).invoke() },
            actions = { GlassTopBarContent(
            runDetection        = runDetection,
            palette             = palette,
            isViewingNfceDetailState = isViewingNfceDetail,
            webViewState        = webView,
            showCredentialsDialogState = showCredentialsDialog,
            scope               = scope,
            detectedNotes       = detectedNotes,
            selectedMonths      = selectedMonths,
            context             = context,
            detailNfceUrlState  = detailNfceUrl,
            showInfoDialogState = showInfoDialog,
        ) },
        )
}
