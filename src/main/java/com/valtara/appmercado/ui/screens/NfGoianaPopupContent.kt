/*
 * Composes a popup screen: a transparent Scaffold with a top bar from NfGoianaPopupTopBar, a
 * full-size WebView from PopupWebViewFactory, and a floating dock whose button saves this
 * purchase's products through a PopupSaveAction. The same WebView state, extraction script,
 * coroutine scope, view model and context go to both the top bar and the save action, so both work
 * on the WebView held in that shared state. The class only holds these values and wires them
 * together.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.valtara.appmercado.ui.components.GlassFloatingDock
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

internal class NfGoianaPopupContent(
    private val popupWebView: MutableState<WebView?>,
    private val extractSingleNfceScript: String,
    private val scope: CoroutineScope,
    private val viewModel: ShoppingViewModel,
    private val context: Context,
) {

    @Composable
    fun invoke(boxScope: BoxScope) {
        // The top bar object is built and invoked again on every recomposition, and the Scaffold's
        // padding is applied to the Box so the WebView starts below that bar.
        Scaffold(
            topBar = { NfGoianaPopupTopBar(
                popupWebView = popupWebView,
                extractSingleNfceScript = extractSingleNfceScript,
                scope = scope,
                viewModel = viewModel,
                context = context,
            )() },
            containerColor = Color.Transparent,
        ) { padding ->
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                // remember keeps one factory instance across recompositions, and AndroidView runs
                // the factory only when it first creates the view.
                AndroidView(
                    factory = remember { PopupWebViewFactory(popupWebView) },
                    modifier = Modifier.fillMaxSize(),
                )
                // The dock is declared after the AndroidView in the same Box, so it is drawn over
                // the web content and anchored at the bottom center.
                GlassFloatingDock(Modifier.align(Alignment.BottomCenter)) {
                    // The PopupSaveAction is built during composition and is the click
                    // handler.
                    GlassGradientButton(
                        text = "Salvar Produtos Desta Compra",
                        onClick = PopupSaveAction(
                            extractSingleNfceScript = extractSingleNfceScript,
                            popupWebView = popupWebView,
                            scope = scope,
                            viewModel = viewModel,
                            context = context,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.CheckCircle,
                        colors = listOf(Color(0xFF10B981), Color(0xFF059669)),
                    )
                }
            }
        }
    }
}
