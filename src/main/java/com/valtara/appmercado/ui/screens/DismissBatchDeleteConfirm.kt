/*
 * Closes the batch-delete confirmation by setting its flag to false, leaving the selection
 * untouched.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissBatchDeleteConfirm(
    private val showBatchDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = false
    }
}
