package com.valtara.appmercado.utils

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import kotlinx.serialization.Serializable

// DTO para transferência via App Link (Compartilhar Lista)
@Serializable
data class SharePayload(
    val session: ShoppingSession,
    val items: List<ShoppingItem>
)
