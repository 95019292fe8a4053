/*
 * Builds the body of the backup screen's scaffold. The function returns a composable lambda that
 * takes the slot's PaddingValues and lays out a full-size LazyColumn. That column has 16 dp
 * content padding and 16 dp spacing between items. Every captured state holder and callback is
 * forwarded unchanged to backupScreenListContent, which fills the list.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.cloud.GoogleUserData
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

/**
 * Returns a lambda instead of composing directly, so a slot that supplies PaddingValues can call
 * it. The MutableState holders are passed by reference, so any write made by the list content
 * changes the caller's own state.
 */
internal fun BackupScreenContentLambda(
    palette: GlassPalette,
    googleUserData: State<GoogleUserData>,
    onConnectGoogle: () -> Unit,
    viewModel: ShoppingViewModel,
    context: Context,
    isCloudBackingUp: MutableState<Boolean>,
    isCloudRestoring: MutableState<Boolean>,
    showCloudRestoreConfirmDialog: MutableState<Boolean>,
    showDisconnectConfirmDialog: MutableState<Boolean>,
    onExportLocalBackup: () -> Unit,
    showLocalRestoreDialog: MutableState<Boolean>
): @Composable (PaddingValues) -> Unit = { paddingValues ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                backupScreenListContent(palette, googleUserData = googleUserData, onConnectGoogle = onConnectGoogle, viewModel = viewModel, context = context, isCloudBackingUp = isCloudBackingUp, isCloudRestoring = isCloudRestoring, showCloudRestoreConfirmDialog = showCloudRestoreConfirmDialog, showDisconnectConfirmDialog = showDisconnectConfirmDialog, onExportLocalBackup = onExportLocalBackup, showLocalRestoreDialog = showLocalRestoreDialog)
            }
    }
