/*
 * Supplies a no-op action for callbacks that need a zero-argument function.
 */
package com.valtara.appmercado.ui.screens

private object EmptyEstablishmentAction : Function0<Unit> {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
