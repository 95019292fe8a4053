/*
 * Streams the items of one session into the collecting flow; a null session id is queried as -1
 * instead of skipping the query.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<ShoppingItem>>.emitItemsForSession(
    sessionId: Long?,
    repository: ShoppingRepository
) {
    emitAll(repository.getItemsBySession(sessionId ?: -1L))
}
