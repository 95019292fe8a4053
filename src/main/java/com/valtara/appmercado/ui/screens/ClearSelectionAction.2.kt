package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

private class ClearSelectionAction(
    private val selectedSessionIds: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * Assigns a new empty set instead of mutating, so observers see the change and the count drops
     * to 0.
     */
    override fun invoke() {
        selectedSessionIds.value = emptySet()
    }
}
