package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState

private class IncrementQuantityAction(
    private val detectedQuantity: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // There is no upper bound here; each press adds exactly one.
        detectedQuantity.intValue++
    }
}
