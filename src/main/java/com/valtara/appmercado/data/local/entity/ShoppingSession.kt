package com.valtara.appmercado.data.local.entity

import kotlinx.serialization.Serializable

/**
 * Decoding requires monthYear and timestamp; omitted fields take their defaults.
 */
@Serializable
data class ShoppingSession(
    val id: Long = 0,
    val monthYear: String,
    val timestamp: Long,
    val totalAmount: Double = 0.0,
    val isImported: Boolean = false,
    val establishmentName: String? = null,
    val discountAmount: Double = 0.0
)
