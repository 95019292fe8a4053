package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Only raises the confirmation flag; nothing is deleted here.
 */
private class ShowBatchDeleteConfirmAction(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = true
    }
}
