package com.valtara.appmercado.data.local.entity

/**
 * Filled from the aliases "s.timestamp as timestamp" and "unitPrice", so renaming a field breaks the
 * mapping.
 */
data class PriceHistory(
    val timestamp: Long,
    val unitPrice: Double
)
