/*
 * Draws the header row of the SEFAZ GO sync box: a green check icon with its label on the left and
 * three compact text buttons on the right. The class keeps no state of its own. It holds the
 * shared Compose state holders, context and coroutine scope given to its constructor and hands
 * them to the click-handler and label objects it builds for each button.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import kotlinx.coroutines.CoroutineScope

internal class NfGoianaSyncBoxContent(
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
) {
    /**
     * The BoxScope argument is never read, so the layout depends only on the Row below.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") boxScope: BoxScope,
    ) {
        // SpaceBetween across the full width keeps the status label at the left edge and the
        // button group at the right edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.accentGreen,
                )
                // This adds a 4.dp gap between the 14.dp icon and its label.
                Spacer(Modifier.width(4.dp))
                Text(text = "SEFAZ GO", color = palette.textSecondary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
            }
            // The buttons sit 2.dp apart and are top-aligned, so they line up even if their labels
            // differ in height.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                // The action and label objects are rebuilt on each recomposition. They get the
                // MutableState holders rather than their values, so a click reads the state as it
                // is at that moment. PaddingValues(8.dp, 0.dp) means 8.dp horizontal and 0.dp
                // vertical padding.
                TextButton(onClick = AutofillOrShowCredentialsAction(hasSavedCreds, context, showCredentialsDialog, webView), contentPadding = PaddingValues(8.dp, 0.dp), content = SaveLoginLabel(palette, hasSavedCreds))
                // Of the three actions this one gets the most state: seven references, including
                // both snapshot lists and the detail-view state.
                TextButton(onClick = StartCleanSessionAction(scope, detectedNotes, selectedMonths, context, webView, isViewingNfceDetail, detailNfceUrl), contentPadding = PaddingValues(8.dp, 0.dp), content = NewSessionLabel(palette))
                TextButton(onClick = UnlockWebViewAction(context, webView), contentPadding = PaddingValues(8.dp, 0.dp), content = UnlockLabel(palette))
            }
        }
    }
}
