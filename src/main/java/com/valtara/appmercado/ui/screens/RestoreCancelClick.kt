/*
 * Click handler that only hides the restore dialog by setting its shared flag false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class RestoreCancelClick(
    private val showRestoreDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRestoreDialogState.value = false
    }
}
