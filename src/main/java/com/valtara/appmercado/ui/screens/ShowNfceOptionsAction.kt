/*
 * Callable click handler; each invoke sets the held showNfceOptionsDialog state to true.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowNfceOptionsAction(
    private val showNfceOptionsDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialog.value = true
    }
}
