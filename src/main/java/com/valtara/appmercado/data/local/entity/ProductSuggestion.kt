/*
 * Pairs a product name with its last price and an optional category, which defaults to null.
 */
package com.valtara.appmercado.data.local.entity

data class ProductSuggestion(
    val name: String,
    val lastPrice: Double,
    val category: String? = null
)
