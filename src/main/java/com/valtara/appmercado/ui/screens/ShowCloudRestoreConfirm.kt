/*
 * No-argument callback that opens the cloud restore confirmation by setting its shared dialog flag
 * to true.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCloudRestoreConfirm(private val showCloudRestoreConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCloudRestoreConfirmDialog.value = true
    }
}
