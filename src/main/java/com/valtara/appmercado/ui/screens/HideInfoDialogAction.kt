/*
 * Closes the info dialog by setting its shared visibility flag to false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class HideInfoDialogAction(
    private val showInfoDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showInfoDialog.value = false
    }
}
