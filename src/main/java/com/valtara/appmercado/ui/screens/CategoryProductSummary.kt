/*
 * One product's spend and item count, listed in CategoryDetailData.topProducts.
 */
package com.valtara.appmercado.ui.screens

data class CategoryProductSummary(
    val name: String,
    val totalSpent: Double,
    val itemCount: Int
)
