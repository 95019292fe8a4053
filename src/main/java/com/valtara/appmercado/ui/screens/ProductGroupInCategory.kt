package com.valtara.appmercado.ui.screens

/**
 * Produto agrupado dentro de um grupo de categoria. A [currentCategory] é a categoria
 * atual do produto.
 */
data class ProductGroupInCategory(
    val name: String,
    val totalSpent: Double,
    val quantity: Int,
    val currentCategory: String
)
