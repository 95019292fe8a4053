/*
 * Rewrites each edit of the price field as a pt-BR amount built from its digits, with the caret at
 * the end.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import java.util.Locale

class PriceInputFilter(private val price: MutableState<TextFieldValue>) : (TextFieldValue) -> Unit {
    override fun invoke(input: TextFieldValue) {
        val digits = input.text.replace(Regex("[^\\d]"), "")
        if (digits.isEmpty()) {
            price.value = TextFieldValue("0,00", TextRange(4))
        } else {
            // The digits are read as cents: "12345" shows as "123,45", and "123456" shows as
            // "1.234,56".
            val formatted = String.format(Locale("pt", "BR"), "%,.2f", (digits.toDoubleOrNull() ?: 0.0) / 100)
            price.value = TextFieldValue(formatted, TextRange(formatted.length))
        }
    }
}
