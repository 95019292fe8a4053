/*
 * Confirms a deletion: it first hides the dialog by clearing the shared flag, then runs the
 * caller's delete callback.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ModernSessionReceiptCardConfirmDelete(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
        onDelete()
    }
}
