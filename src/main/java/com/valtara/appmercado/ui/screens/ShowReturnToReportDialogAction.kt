/*
 * Opens the return-to-report dialog by setting its shared visibility flag to true.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowReturnToReportDialogAction(private val showReturnToReportDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showReturnToReportDialog.value = true
    }
}
