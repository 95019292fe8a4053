/*
 * Handler that does nothing, shared as one object, for slots that require a lambda but need no
 * action.
 */
package com.valtara.appmercado.ui.screens

internal object ModernSessionReceiptCardNoOp : () -> Unit {
    override fun invoke() {}
}
