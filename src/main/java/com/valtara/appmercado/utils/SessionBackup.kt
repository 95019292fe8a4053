/*
 * Serializable pairing of one shopping session with its list of items.
 */
package com.valtara.appmercado.utils

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import kotlinx.serialization.Serializable

@Serializable
data class SessionBackup(
    val session: ShoppingSession,
    val items: List<ShoppingItem>
)
