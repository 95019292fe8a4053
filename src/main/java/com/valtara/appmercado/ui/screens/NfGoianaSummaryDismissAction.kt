/*
 * Clears the import summary before calling onBack, so the summary is gone when navigation
 * proceeds.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class NfGoianaSummaryDismissAction(
    private val onBack: Function0<Unit>,
    private val importSuccessSummary: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        importSuccessSummary.value = null
        onBack()
    }
}
