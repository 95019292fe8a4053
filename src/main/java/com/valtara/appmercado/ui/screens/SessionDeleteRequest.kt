package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import com.valtara.appmercado.data.local.entity.ShoppingSession

// Marca la sesion como pendiente de confirmar su borrado.
internal class SessionDeleteRequest(
    private val session: ShoppingSession,
    private val sessionToDelete: MutableState<ShoppingSession?>
) : () -> Unit {
    override fun invoke() {
        // Only marks the session as pending; deleting happens after confirmation.
        sessionToDelete.value = session
    }
}
