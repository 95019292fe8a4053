package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteConfirmClick(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hides the dialog first, so it closes even if onDelete throws.
        showDeleteDialog.value = false
        onDelete()
    }
}
