/*
 * Renders the single full-width button of the dock row, choosing it from the isViewingNfceDetail
 * flag. While an NFC-e detail page is shown, the button saves that purchase through
 * ImportNfcePageAction. Otherwise it runs note detection through RunDetectionAction. The class
 * only holds the shared state and dependencies, and calling it from a Composable draws the button.
 * It reads isViewingNfceDetail.value and detectedNotes.size during composition, so the button
 * switches or relabels when either changes.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class NfGoianaDockContent(
    private val detectedNotes: SnapshotStateList<NfGoianaNote>,
    private val palette: GlassPalette,
    private val runDetection: () -> Unit,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val extractSingleNfceScript: String,
    private val webView: MutableState<WebView?>,
    private val showReturnToReportDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isViewingNfceDetail.value) {
            // A fresh ImportNfcePageAction is built on each recomposition of this branch. It
            // carries the same holders every time, so the click behaves the same.
            GlassGradientButton(
                text = "Salvar Compra com Itens",
                onClick = ImportNfcePageAction(
                    extractSingleNfceScript = extractSingleNfceScript,
                    isViewingNfceDetail = isViewingNfceDetail,
                    webView = webView,
                    showReturnToReportDialog = showReturnToReportDialog,
                    scope = scope,
                    viewModel = viewModel,
                    context = context
                ),
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.CheckCircle,
                colors = listOf(Color(0xFF10B981), Color(0xFF059669))
            )
        } else {
            // Label example: with 3 detected notes it reads "Importar (3 notas)", and with an
            // empty list it shows the detect prompt. remember keyed on runDetection keeps one
            // action instance across recompositions until a different lambda is passed.
            GlassGradientButton(
                text = if (detectedNotes.size > 0) "Importar (${detectedNotes.size} notas)" else "Detectar e Importar Notas",
                onClick = remember(runDetection) { RunDetectionAction(runDetection) },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.CloudDownload,
                colors = listOf(MaterialTheme.colorScheme.primary, palette.accentBlue)
            )
        }
    }
}
