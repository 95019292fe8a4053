/*
 * Lays out the access-key lookup screen as a vertical stack: a highlighted glass card holding the
 * key box content, a progress bar shown while a page loads, an animated extraction status message,
 * and a glass card holding the embedded web view. Apart from the remembered progress provider,
 * every piece of state comes from the caller. The same state objects are handed by reference to
 * several children, so a write made through one is seen by every other reader and triggers their
 * recomposition.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns all state, so this composable can be recomposed or rebuilt without resetting the
 * key, the web view or the extraction flags.
 */
@Composable
internal fun SefazKeyLookupBody(
    paddingValues: PaddingValues,
    context: Context,
    palette: GlassPalette,
    accentBlue: Color,
    accentGreen: Color,
    textPrimary: Color,
    textSecondary: Color,
    rawAccessKey: MutableState<String>,
    cleanKey: String,
    barcodeScannerLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    webView: MutableState<WebView?>,
    isLoadingPage: MutableState<Boolean>,
    progressFraction: MutableFloatState,
    isExtracting: MutableState<Boolean>,
    extractionMessage: MutableState<String>,
    extractScript: String,
    scope: CoroutineScope,
    viewModel: ShoppingViewModel,
    onSessionImported: (Long) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top card keeps its natural height; only the lower card takes a weight in the column.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            contentPadding = PaddingValues(14.dp),
            highlighted = true
        ) {
            // The box content gets the same webView state that the web view card receives, so both
            // refer to one shared holder.
            SefazKeyLookupBoxContent(
                context = context,
                palette = palette,
                accentBlue = accentBlue,
                accentGreen = accentGreen,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                rawAccessKeyDelegate = rawAccessKey,
                cleanKey = cleanKey,
                barcodeScannerLauncher = barcodeScannerLauncher,
                webView = webView
            ).run { invoke() }
        }

        // The bar leaves the layout entirely while isLoadingPage is false rather than showing an
        // empty track.
        if (isLoadingPage.value) {
            // Remembered without keys, so the provider built on first composition is reused, and
            // it keeps the progressFraction object passed at that time.
            LinearProgressIndicator(
                progress = remember { ProgressFractionProvider(progressFraction) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 2.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = accentBlue,
                trackColor = palette.chipBg
            )
        }

        // Shown while extraction runs; AnimatedVisibility animates its appearance and removal
        // instead of cutting it in and out.
        AnimatedVisibility(visible = isExtracting.value) {
            ExtractionStatusMessage(accentGreen, textPrimary, extractionMessage)
        }

        // weight(1f) lets this card fill whatever height the card, bar and message above leave
        // over.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 14.dp, end = 14.dp, top = 4.dp, bottom = 10.dp),
            shape = RoundedCornerShape(20.dp)
        ) {
            // Gets the cleaned key, the extraction script and the loading, progress, extraction
            // and message states that the indicators above read.
            SefazKeyLookupWebView(
                context = context,
                progressFraction = progressFraction,
                isLoadingPage = isLoadingPage,
                cleanKey = cleanKey,
                extractScript = extractScript,
                webView = webView,
                scope = scope,
                isExtracting = isExtracting,
                viewModel = viewModel,
                extractionMessage = extractionMessage,
                onSessionImported = onSessionImported
            )
        }
    }
}
