/*
 * Click handler that hides the Nfce options dialog first, then runs the supplied
 * onOpenSefazKeyLookup action.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class NfceSefazLookupClick(
    private val onOpenSefazKeyLookup: () -> Unit,
    private val showNfceOptionsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialogState.value = false
        onOpenSefazKeyLookup()
    }
}
