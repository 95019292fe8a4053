/*
 * Holds a product name with its total quantity and total amount spent.
 */
package com.valtara.appmercado.data.local.entity

data class ProductReport(
    val name: String,
    val totalQuantity: Int,
    val totalSpent: Double
)
