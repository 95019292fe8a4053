/*
 * Builds the row of action buttons for a top bar over an embedded WebView. The first slot depends
 * on isViewingNfceDetailState: while it is true, the slot shows a back button that moves through
 * the WebView's history. Otherwise it shows the detect-and-import button. The other buttons set
 * dialog flags owned by the caller, pass the shared states and lists to startCleanSession, or
 * reload the WebView. All state comes from the caller, and this composable only reads and writes
 * the holders it receives.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassPalette
import kotlinx.coroutines.CoroutineScope

/** Action buttons shown in the top bar of the NF Goiana sync screen. */
@Composable
internal fun RowScope.GlassTopBarContent(
    runDetection: () -> Unit,
    palette: GlassPalette,
    isViewingNfceDetailState: MutableState<Boolean>,
    webViewState: MutableState<WebView?>,
    showCredentialsDialogState: MutableState<Boolean>,
    scope: CoroutineScope,
    detectedNotes: SnapshotStateList<NfGoianaNote>,
    selectedMonths: SnapshotStateList<String>,
    context: Context,
    detailNfceUrlState: MutableState<String>,
    showInfoDialogState: MutableState<Boolean>
) {
    // These delegated reads subscribe the bar to both states, so a change to either one recomposes
    // the row and can swap the first button.
    val isViewingNfceDetail by isViewingNfceDetailState
    val webView by webViewState
    // All icon buttons use the same gap and size, so the row keeps even spacing whichever first
    // button is shown.
    val gap = 4.dp
    val btnSize = 36.dp

    if (isViewingNfceDetail) {
        // The click does nothing if the WebView is null or has no back history, and it leaves
        // isViewingNfceDetail unchanged.
        TextButton(onClick = { webView?.let { wv -> if (wv.canGoBack()) wv.goBack() } }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = palette.accentBlue
            )
            Spacer(Modifier.width(4.dp))
            Text("Relatório", color = palette.accentBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    } else {
        // runDetection is passed straight through as the click handler, with no extra work here.
        GlassIconButton(
            onClick = runDetection,
            icon = Icons.Default.CloudDownload,
            contentDescription = "Detectar e Importar",
            size = btnSize,
            tint = MaterialTheme.colorScheme.primary
        )
    }
    Spacer(Modifier.width(gap))
    GlassIconButton(
        onClick = { showCredentialsDialogState.value = true },
        icon = Icons.Default.VpnKey,
        contentDescription = "Lembrar Credenciais",
        size = btnSize,
        tint = palette.accentBlue
    )
    Spacer(Modifier.width(gap))
    // The state holders are passed instead of their current values, so startCleanSession gets the
    // same objects the rest of the screen reads.
    GlassIconButton(
        onClick = {
            startCleanSession(
                scope,
                detectedNotes,
                selectedMonths,
                context,
                webViewState,
                isViewingNfceDetailState,
                detailNfceUrlState
            )
        },
        icon = Icons.Default.CleaningServices,
        contentDescription = "Nova Sessão / Limpar Cache",
        size = btnSize
    )
    Spacer(Modifier.width(gap))
    GlassIconButton(
        onClick = { showInfoDialogState.value = true },
        icon = Icons.Default.Info,
        contentDescription = "Informações de Segurança",
        size = btnSize
    )
    Spacer(Modifier.width(gap))
    // webView reads the state at click time through the delegate, so a null WebView makes the
    // reload a no-op.
    GlassIconButton(
        onClick = { webView?.reload() },
        icon = Icons.Default.Refresh,
        contentDescription = "Recarregar",
        size = btnSize
    )
}
