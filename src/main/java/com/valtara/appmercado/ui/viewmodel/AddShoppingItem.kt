/*
 * Builds a shopping item for a session from the given fields and stores it through the repository.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository

suspend fun addShoppingItem(repository: ShoppingRepository, sessionId: Long, name: String, quantity: Int, unitPrice: Double, cat: String) {
    // The cat argument becomes the item's category; no value is checked here.
    val item = ShoppingItem(
        sessionId = sessionId, name = name,
        quantity = quantity, unitPrice = unitPrice, category = cat
    )
    repository.insertItem(item)
}
