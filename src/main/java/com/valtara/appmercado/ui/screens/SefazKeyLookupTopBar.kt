package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassTopBar
import kotlinx.coroutines.CoroutineScope

/** Top bar of [SefazKeyLookupScreen]: back, and reload of the SEFAZ page in the shared WebView. */
@Composable
internal fun SefazKeyLookupTopBar(
    onBack: () -> Unit,
    coroutineScope: CoroutineScope,
    context: Context,
    webViewState: MutableState<WebView?>
) {
    // The reload action acts on whatever WebView webViewState holds at tap time; while it is still
    // null, the safe call makes the tap do nothing.
    GlassTopBar(
        title = "Consulta SEFAZ",
        subtitle = "NFC-e pela chave de acesso",
        navigationIcon = { BackNavIcon(onBack) },
        actions = {
            GlassIconButton(
                onClick = { webViewState.value?.reload() },
                icon = Icons.Default.Refresh,
                contentDescription = "Recarregar"
            )
        }
    )
}
