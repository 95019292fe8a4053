/*
 * Holds one row of ShoppingDao.getCategoryDistributionByMonth: a category and the total spent in
 * it.
 */
package com.valtara.appmercado.data.local.entity

data class CategorySum(
    val category: String,
    val totalSpent: Double
)
