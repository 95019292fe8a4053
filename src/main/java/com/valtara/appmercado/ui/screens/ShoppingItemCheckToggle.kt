/*
 * Reports the inverse of the item's current checked flag to the callback.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingItem

internal fun ShoppingItemCheckToggle(item: ShoppingItem, onCheckedChange: (Boolean) -> Unit) { onCheckedChange(!item.isChecked) }
