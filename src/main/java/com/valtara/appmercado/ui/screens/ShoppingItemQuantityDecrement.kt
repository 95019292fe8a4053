package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.data.local.entity.ShoppingItem

// Below a quantity of 2 the item is not decremented; the delete confirmation is shown instead.
internal fun ShoppingItemQuantityDecrement(item: ShoppingItem, onQuantityChange: (Int) -> Unit, showDeleteDialog: MutableState<Boolean>) {
    // This path never lowers the quantity below 1; quantities of 1, 0 or below only open the
    // dialog.
    if (item.quantity > 1) onQuantityChange(item.quantity - 1) else { showDeleteDialog.value = true }
}
