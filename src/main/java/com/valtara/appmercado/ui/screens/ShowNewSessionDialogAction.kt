package com.valtara.appmercado.ui.screens

// Abre o diálogo de nova sessão.
internal class ShowNewSessionDialogAction(
    private val showNewSessionDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only sets the flag to true and never closes the dialog.
     */
    override fun invoke() {
        showNewSessionDialog.value = true
    }
}
