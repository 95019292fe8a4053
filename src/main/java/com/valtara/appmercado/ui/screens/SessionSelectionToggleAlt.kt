package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import com.valtara.appmercado.data.local.entity.ShoppingSession

// Invierte la seleccion multiple de una sesion del historial.
internal class SessionSelectionToggleAlt(
    private val isSelected: Boolean,
    private val session: ShoppingSession,
    private val selectedSessionIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set so the change is observed; adding a present id or removing an absent
        // one changes nothing.
        selectedSessionIds.value = if (isSelected) {
            selectedSessionIds.value - session.id
        } else {
            selectedSessionIds.value + session.id
        }
    }
}
