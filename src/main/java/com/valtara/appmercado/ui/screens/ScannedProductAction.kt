/*
 * Confirm action for a detected product. It sends the name, quantity and price to the callback,
 * then resets the detection state so the next tag can be picked up.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ScannedProductAction(
    private val onProductScanned: (String, Int, Double) -> Unit,
    private val detectedName: MutableState<String>,
    private val detectedPrice: MutableState<Double>,
    private val detectedQuantity: MutableIntState,
    private val hasDetectedTag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing unless the name is not blank and the price is positive. For example, a
        // price of 0.0 makes the click a no-op and keeps the state unchanged.
        if (detectedName.value.isNotBlank() && detectedPrice.value > 0.0) {
            onProductScanned(detectedName.value, detectedQuantity.intValue, detectedPrice.value)
            hasDetectedTag.value = false
            detectedName.value = ""
            detectedPrice.value = 0.0
            detectedQuantity.intValue = 1
        }
    }
}
