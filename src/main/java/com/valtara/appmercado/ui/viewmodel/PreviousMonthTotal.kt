/*
 * Maps each emitted session list to the sum of its totalAmount values, 0.0 when empty.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun previousMonthTotal(source: Flow<List<ShoppingSession>>) =
    source.map { sessions -> sessions.fold(0.0) { acc, s -> acc + s.totalAmount } }
