package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

private class ModernSessionReceiptCardChangeDate(
    private val onEditDate: (ShoppingSession) -> Unit,
    private val session: ShoppingSession,
) : () -> Unit {
    /**
     * Invokes onEditDate with the session fixed at construction.
     */
    override fun invoke() { onEditDate(session) }
}
