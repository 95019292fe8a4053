/*
 * Keeps a total-price state in step with the item list by summing each emitted list into
 * totalFlow.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

suspend fun collectActiveSessionTotal(itemsFlow: StateFlow<List<ShoppingItem>>, totalFlow: MutableStateFlow<Double>) {
    // Collecting a StateFlow never completes, so this suspends indefinitely; an empty list sets
    // 0.0.
    itemsFlow.collect { items ->
        totalFlow.value = items.fold(0.0) { acc, it -> acc + it.totalPrice }
    }
}
