/*
 * Adds or removes one session id in the shared selection set, based on the isSelected value
 * captured at construction.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import com.valtara.appmercado.data.local.entity.ShoppingSession

// Invierte la seleccion multiple de una sesion del historial.
internal class SessionSelectionToggle(
    private val isSelected: Boolean,
    private val session: ShoppingSession,
    private val selectedSessionIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned instead of being mutated, so the MutableState records the change.
        selectedSessionIds.value = if (isSelected) {
            selectedSessionIds.value - session.id
        } else {
            selectedSessionIds.value + session.id
        }
    }
}
