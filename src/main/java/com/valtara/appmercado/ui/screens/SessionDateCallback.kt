package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

// Reenvia el valor recibido junto con la sesion al callback.
internal class SessionDateCallback(
    private val callback: (ShoppingSession, Long) -> Unit,
    private val session: ShoppingSession
) : (Long) -> Unit {
    override fun invoke(timestamp: Long) {
        // Session goes first and the received timestamp second, matching the callback's parameter
        // order.
        callback(session, timestamp)
    }
}
