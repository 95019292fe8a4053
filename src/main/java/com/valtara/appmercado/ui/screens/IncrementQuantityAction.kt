package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState

class IncrementQuantityAction(private val quantity: MutableIntState) : () -> Unit {
    override fun invoke() {
        // Adds one per tap to the quantity state shared with QuantityRow.
        quantity.intValue++
    }
}
