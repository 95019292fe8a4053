/*
 * Draws the top bar of the NFC-e popup, with a close button and a save button. Both act on the
 * shared popupWebView state. Close destroys the WebView and clears the state. Save runs the
 * extraction script inside the popup page and passes the returned JSON to processNfceExtraction,
 * whose completion callback destroys and clears the WebView. If the state is already null when a
 * button is pressed, the safe calls make the press do nothing.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassTopBar
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class NfGoianaPopupTopBar(
    private val popupWebView: MutableState<WebView?>,
    private val extractSingleNfceScript: String,
    private val scope: CoroutineScope,
    private val viewModel: ShoppingViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        GlassTopBar(
            title = "Detalhes da NFC-e",
            subtitle = "Importando produtos desta nota...",
            navigationIcon = {
                GlassIconButton(
                    onClick = remember {
                        {
                            // remember keeps one click lambda across recompositions, and that
                            // lambda reads popupWebView at click time, so it destroys whatever
                            // instance is current then.
                            popupWebView.value?.destroy()
                            popupWebView.value = null
                        }
                    },
                    icon = Icons.Default.Close,
                    contentDescription = "Fechar e voltar ao relatório"
                )
            },
            actions = {
                GlassGradientButton(
                    text = "Salvar",
                    onClick = {
                        popupWebView.value?.evaluateJavascript(extractSingleNfceScript) { resultJson ->
                            processNfceExtraction(scope, viewModel, context, resultJson) {
                                // This is the completion callback given to processNfceExtraction,
                                // so in this path the popup closes only when that function calls
                                // it.
                                popupWebView.value?.destroy()
                                popupWebView.value = null
                            }
                        }
                    },
                    icon = Icons.Default.CheckCircle,
                    colors = listOf(Color(0xFF10B981), Color(0xFF059669)),
                    height = 36.dp
                )
            }
        )
    }
}
