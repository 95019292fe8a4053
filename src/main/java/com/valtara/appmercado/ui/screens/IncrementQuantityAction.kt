package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState

class IncrementQuantityAction(private val quantity: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Adds one per tap to the quantity state shared with QuantityRow (or the scanner's
        // QuantityControlsContent). There is no upper bound here; each press adds exactly one.
        quantity.intValue++
    }
}
