/*
 * Dismiss action for the local restore dialog. It only hides the dialog and neither picks nor
 * reads a backup.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class LocalRestoreDismissAction(
    private val showLocalRestoreDialog: MutableState<Boolean>
) : Function0<Unit> {
        override fun invoke() {
            showLocalRestoreDialog.value = false
        }
    }
