/*
 * Commits the add-or-edit form. It reads the quantity, turns the masked price text into a value
 * and uppercases the trimmed name with the given locale. It then saves the item through the view
 * model, either as a full update of the item being edited or as a new item. Finally it resets the
 * shared form states to blank, 1 and "0,00" and clears focus. A blank name does nothing.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import java.util.Locale

class AddItemAction(
    private val ptBr: Locale,
    private val viewModel: ShoppingViewModel,
    private val focusManager: FocusManager,
    private val quantity: MutableIntState,
    private val price: MutableState<TextFieldValue>,
    private val productName: MutableState<String>,
    private val editingItem: MutableState<ShoppingItem?>
) : () -> Unit {

    override fun invoke() {
        val qty = quantity.intValue
        val rawText = price.value.text.replace(Regex("[^\\d]"), "")
        // Only the digits are kept, and they are read as cents: "1.234,56" becomes 123456, which
        // gives 1234.56. With no digits the price is 0.0.
        val priceValue = (rawText.toDoubleOrNull() ?: 0.0) / 100.0

        if (productName.value.isNotBlank()) {
            val nameToSave = productName.value.trim().uppercase(ptBr)
            if (editingItem.value != null) {
                viewModel.updateItemFull(editingItem.value!!, nameToSave, qty, priceValue)
                editingItem.value = null
            } else {
                viewModel.addItem(nameToSave, qty, priceValue)
            }
            productName.value = ""
            quantity.intValue = 1
            price.value = TextFieldValue("0,00", TextRange(4))
            focusManager.clearFocus()
        }
    }
}
