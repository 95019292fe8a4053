/*
 * Turns the shared text field and timestamp states into the two arguments of onConfirm when
 * invoked.
 */
package com.valtara.appmercado.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import java.util.Locale

internal class EstablishmentInputDialogConfirmAction(
    private val onConfirm: (String?, Long) -> Unit,
    private val ptBr: Locale,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val selectedTimestamp: MutableState<Long>,
) {
    operator fun invoke() {
        val trimmedText = textFieldValue.value.text.trim()
        // Whitespace-only input becomes null. Otherwise the trimmed text is upper-cased with the
        // given locale, so " bar " is passed as "BAR".
        val finalName = if (trimmedText.isBlank()) {
            null
        } else {
            trimmedText.uppercase(ptBr)
        }
        onConfirm(finalName, selectedTimestamp.value)
    }
}
