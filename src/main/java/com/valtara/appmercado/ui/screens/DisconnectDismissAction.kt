/*
 * Dismiss action for the disconnect dialog. It only hides the dialog and leaves the Google account
 * connected.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class DisconnectDismissAction(
    private val showDisconnectConfirmDialog: MutableState<Boolean>
) : Function0<Unit> {
        override fun invoke() {
            showDisconnectConfirmDialog.value = false
        }
    }
