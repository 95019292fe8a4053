/*
 * Wraps a no-argument callback and forwards each call to it unchanged.
 */
package com.valtara.appmercado.ui.screens

internal class ModernSessionReceiptCardLongClick(
    private val onLongClick: () -> Unit,
) : () -> Unit {
    override fun invoke() { onLongClick() }
}
