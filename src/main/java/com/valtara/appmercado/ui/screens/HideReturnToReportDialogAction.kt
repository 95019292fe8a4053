/*
 * Closes the return-to-report dialog by setting its shared visibility flag to false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class HideReturnToReportDialogAction(
    private val showReturnToReportDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showReturnToReportDialog.value = false
    }
}
