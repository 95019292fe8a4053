/*
 * Closes the delete dialog by clearing the shared flag, which recomposes whatever reads it.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ModernSessionReceiptCardDismissDialog(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showDeleteDialog.value = false }
}
