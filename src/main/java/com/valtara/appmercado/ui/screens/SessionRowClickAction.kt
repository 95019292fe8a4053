package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import com.valtara.appmercado.data.local.entity.ShoppingSession

// Click de cada sesion: si hay seleccion multiple activa alterna la sesion, si no notifica onSessionClick.
internal class SessionRowClickAction(
    private val isSelected: Boolean,
    private val session: ShoppingSession,
    private val onSessionClick: (Long) -> Unit,
    private val selectedSessionIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // A non-empty selection means multi-select is active, so a click toggles the session
        // instead of opening it.
        if (selectedSessionIds.value.isNotEmpty()) {
            // isSelected must match the session's current membership in the set.
            selectedSessionIds.value = if (isSelected) {
                selectedSessionIds.value - session.id
            } else {
                selectedSessionIds.value + session.id
            }
        } else {
            onSessionClick(session.id)
        }
    }
}
