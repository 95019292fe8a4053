/*
 * Only clears the exit-dialog flag; unlike ConfirmExitAction, it finishes nothing.
 */
package com.valtara.appmercado

import androidx.compose.runtime.MutableState

internal class HideExitConfirmDialog(private val showExitConfirmDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showExitConfirmDialog.value = false
    }
}
