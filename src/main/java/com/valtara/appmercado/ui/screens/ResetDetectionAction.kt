/*
 * Puts the scanner's detection state back to its defaults: no tag held, a blank name, price 0.0
 * and quantity 1.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetDetectionAction(
    private val hasDetectedTag: MutableState<Boolean>,
    private val detectedName: MutableState<String>,
    private val detectedPrice: MutableState<Double>,
    private val detectedQuantity: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag lets TagDetectionListener accept recognized text again.
        hasDetectedTag.value = false
        detectedName.value = ""
        detectedPrice.value = 0.0
        detectedQuantity.intValue = 1
    }
}
