/*
 * Dismiss action for the cloud restore dialog. It only hides the dialog by clearing its flag and
 * never starts a restore.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class CloudRestoreDismissAction(
    private val showCloudRestoreConfirmDialog: MutableState<Boolean>
) : Function0<Unit> {
        override fun invoke() {
            showCloudRestoreConfirmDialog.value = false
        }
    }
