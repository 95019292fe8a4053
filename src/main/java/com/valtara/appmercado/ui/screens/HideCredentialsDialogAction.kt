/*
 * Closes the credentials dialog by setting its shared visibility flag to false; repeated calls
 * change nothing.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCredentialsDialogAction(
    private val showCredentialsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCredentialsDialog.value = false
    }
}
