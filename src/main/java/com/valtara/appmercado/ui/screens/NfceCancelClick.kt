/*
 * Click handler that only hides the Nfce options dialog by setting its shared flag false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class NfceCancelClick(
    private val showNfceOptionsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialogState.value = false
    }
}
