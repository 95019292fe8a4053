/*
 * Lazy-list item that draws the cloud and Google Drive part of a settings screen. It first emits a
 * section header, then picks one of two glass cards based on the current Google user: a connect
 * prompt when there is none, or an account panel when there is one. The caller owns the palette,
 * view model, context and the four MutableState flags, and the account panel receives them all, so
 * busy and dialog state stays shared with the caller.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.cloud.GoogleUserData
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class GoogleDriveSection(
    private val palette: GlassPalette,
    private val googleUserData: State<GoogleUserData?>,
    private val onConnectGoogle: () -> Unit,
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val isCloudBackingUp: MutableState<Boolean>,
    private val isCloudRestoring: MutableState<Boolean>,
    private val showCloudRestoreConfirmDialog: MutableState<Boolean>,
    private val showDisconnectConfirmDialog: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // The header is emitted before the branch, so it appears whether or not an account is
        // connected.
        Text(
            "NUVEM & GOOGLE DRIVE",
            modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            color = palette.accentBlue
        )
        // Reading the value during composition subscribes this item, so signing in or out
        // recomposes it and swaps the card.
        if (googleUserData.value == null) {
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                contentPadding = PaddingValues(22.dp)
            ) {
                // Only the connect callback is needed while no account exists.
                GoogleConnectContent(palette, onConnectGoogle)
            }
        } else {
            // Connected account: highlighted surface in the green accent
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                true,
                palette.accentGreen,
                contentPadding = PaddingValues(20.dp)
            ) {
                // The busy and dialog flags are forwarded unchanged, so writes made inside the
                // panel update the same state the caller holds.
                GoogleAccountContent(
                    palette, googleUserData, viewModel, context,
                    isCloudBackingUp, isCloudRestoring, showCloudRestoreConfirmDialog, showDisconnectConfirmDialog
                )
            }
        }
    }
}
