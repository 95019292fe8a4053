/*
 * Click handler that hides the Nfce options dialog first, then runs the supplied onScanQrCode
 * action.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class NfceScanQrClick(
    private val onScanQrCode: () -> Unit,
    private val showNfceOptionsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialogState.value = false
        onScanQrCode()
    }
}
