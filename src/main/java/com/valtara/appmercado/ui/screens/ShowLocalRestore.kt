/*
 * Callback that sets the shared local restore dialog flag to true; it never resets it.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowLocalRestore(private val showLocalRestoreDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLocalRestoreDialog.value = true
    }
}
