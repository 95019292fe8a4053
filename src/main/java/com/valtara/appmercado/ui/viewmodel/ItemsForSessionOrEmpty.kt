/*
 * Feeds a collector one session's items, or an empty list when no session is chosen.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<ShoppingItem>>.emitItemsForSessionOrEmpty(
    sessionId: Long?,
    repository: ShoppingRepository
) {
    if (sessionId != null) {
        emitAll(repository.getItemsBySession(sessionId))
    } else {
        // Collecting a state flow never completes, so the collector stays suspended here until
        // cancelled.
        emitAll(MutableStateFlow(emptyList()))
    }
}
