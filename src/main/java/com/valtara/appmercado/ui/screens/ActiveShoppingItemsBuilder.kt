/*
 * Fills a lazy list with one card per shopping item, followed by a fixed blank spacer at the end.
 * The builder is itself a function over LazyListScope, so it can be passed wherever list content
 * is expected. Check, quantity and delete actions on a card go straight to the view model. Editing
 * instead copies the item into mutable form state that the caller owns and shares.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import java.text.NumberFormat
import java.util.Locale

internal class ActiveShoppingItemsBuilder(
    private val items: State<List<ShoppingItem>>,
    private val formatter: NumberFormat,
    private val palette: GlassPalette,
    private val viewModel: ShoppingViewModel,
    private val editingItem: MutableState<ShoppingItem?>,
    private val productName: MutableState<String>,
    private val quantity: MutableIntState,
    private val price: MutableState<TextFieldValue>,
) : (LazyListScope) -> Unit {
    /**
     * Reads items.value each time the content is built, so the cards reflect the list as it stands
     * at that moment.
     */
    override fun invoke(scope: LazyListScope) {
        with(scope) {
            // Keying by id keeps each card's state with its item when the list changes; Compose
            // rejects duplicate keys, so ids must be unique.
            items(
                items = items.value,
                key = { shoppingItem -> shoppingItem.id },
            ) { item ->
                val onCheckedChange = { checked: Boolean -> viewModel.toggleCheck(item) }
                val onQuantityChange = { newQuantity: Int -> viewModel.updateQuantity(item, newQuantity) }
                // Loads the tapped item into the edit form state
                val onEdit = remember(item) {
                    {
                        editingItem.value = item
                        productName.value = item.name.uppercase(Locale("pt", "BR"))
                        quantity.intValue = item.quantity
                        // For a unitPrice of 1234.5, the pt-BR grouping and decimal separators
                        // give "1.234,50".
                        val priceStr = String.format(Locale("pt", "BR"), "%,.2f", item.unitPrice)
                        // The selection is collapsed at the end of the text, so typing continues
                        // after the last digit.
                        price.value = TextFieldValue(priceStr, TextRange(priceStr.length))
                    }
                }

                ModernShoppingItemCard(
                    item = item,
                    formatter = formatter,
                    palette = palette,
                    onCheckedChange = onCheckedChange,
                    onQuantityChange = onQuantityChange,
                    onEdit = onEdit,
                    onDelete = { viewModel.deleteItem(item) },
                )
            }
            // Adds 160 dp of empty space after the last card as an unkeyed trailing item.
            item { Spacer(Modifier.height(160.dp)) }
        }
    }
}
