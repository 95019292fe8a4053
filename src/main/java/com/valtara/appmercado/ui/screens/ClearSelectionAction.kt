package com.valtara.appmercado.ui.screens

// Limpa o conjunto de sessões selecionadas.
internal class ClearSelectionAction(
    private val selectedSessionIds: androidx.compose.runtime.MutableState<Set<Long>>,
) : () -> Unit {
    /**
     * Assigns a new empty set rather than mutating the old one, so readers of the state see the
     * change.
     */
    override fun invoke() {
        selectedSessionIds.value = emptySet()
    }
}
