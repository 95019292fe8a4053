package com.valtara.appmercado.ui.screens

import androidx.compose.ui.graphics.Color

// Detalhamento de gastos por categoria
data class CategoryDetailData(
    val category: String,
    val totalSpent: Double,
    val percentage: Double,
    val itemCount: Int,
    val color: Color,
    val emoji: String,
    val topProducts: List<CategoryProductSummary>
)
