/*
 * Bundles the extracted shopping items with a timestamp in milliseconds, an optional establishment
 * name, and discount and total amounts that default to 0.0.
 */
package com.valtara.appmercado.data.remote

import com.valtara.appmercado.data.local.entity.ShoppingItem

data class NfceExtractionResult(
    val items: List<ShoppingItem>,
    val timestampMillis: Long,
    val establishmentName: String?,
    val discountAmount: Double = 0.0,
    val totalAmount: Double = 0.0
)
