/*
 * Click action that lowers the shared quantity by one but never takes it below 1.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState

internal class DecrementQuantityAction(
    private val detectedQuantity: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (detectedQuantity.intValue > 1) detectedQuantity.intValue--
    }
}
