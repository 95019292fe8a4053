package com.valtara.appmercado.ui.screens

// Abre a confirmação de exclusão das sessões selecionadas.
internal class ShowBatchDeleteConfirmAction(
    private val showBatchDeleteConfirm: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only raises the confirmation flag and deletes nothing itself.
     */
    override fun invoke() {
        showBatchDeleteConfirm.value = true
    }
}
