package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

// Devuelve el id de la sesion, usado como key de la lista de historial.
internal object SessionIdSelector : (ShoppingSession) -> Long {
    /**
     * Ids must be unique within the history list, since they become lazy list keys.
     */
    override fun invoke(session: ShoppingSession): Long = session.id
}
