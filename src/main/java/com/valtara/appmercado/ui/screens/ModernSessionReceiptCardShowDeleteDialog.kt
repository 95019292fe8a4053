/*
 * Opens the delete dialog by setting the shared flag to true. The dismiss and confirm handlers set
 * it back to false.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ModernSessionReceiptCardShowDeleteDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showDeleteDialog.value = true }
}
