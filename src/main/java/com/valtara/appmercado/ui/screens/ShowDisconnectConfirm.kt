/*
 * No-argument callback that sets the shared disconnect dialog flag to true, so the caller's
 * confirmation shows.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowDisconnectConfirm(private val showDisconnectConfirmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDisconnectConfirmDialog.value = true
    }
}
