/*
 * Binds one session to the edit-date callback, so a no-argument click handler can pass that
 * session on.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

internal class ModernSessionReceiptCardEditDate(
    private val onEditDate: (ShoppingSession) -> Unit,
    private val session: ShoppingSession,
) : () -> Unit {
    override fun invoke() { onEditDate(session) }
}
