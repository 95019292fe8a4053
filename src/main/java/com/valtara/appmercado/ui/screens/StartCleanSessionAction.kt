/*
 * Wraps the state holders needed to reset the session in a no-argument function object, so a
 * button can take it directly as its onClick; each call forwards to startCleanSession.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

// onClick of the "Nova Sessão" TextButton.
internal class StartCleanSessionAction(
    private val scope: CoroutineScope,
    private val detectedNotes: SnapshotStateList<NfGoianaNote>,
    private val selectedMonths: SnapshotStateList<String>,
    private val context: Context,
    private val webView: MutableState<WebView?>,
    private val isViewingNfceDetail: MutableState<Boolean>,
    private val detailNfceUrl: MutableState<String>,
) : (() -> Unit) {
    override fun invoke() {
        // Arguments go in constructor order, and startCleanSession receives the same state objects
        // the screen holds.
        startCleanSession(scope, detectedNotes, selectedMonths, context, webView, isViewingNfceDetail, detailNfceUrl)
    }
}
