/*
 * Callback that stores a name in the shared detected-name state, uppercased with Brazilian
 * Portuguese locale rules.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class DetectedNameUppercaser(
    private val detectedName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        detectedName.value = name.uppercase(Locale("pt", "BR"))
    }
}
