package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ShoppingSession

// Relatório analítico por estabelecimento
data class EstablishmentReport(
    val name: String,
    val visitCount: Int,
    val totalSpent: Double,
    val sessions: List<ShoppingSession>
)
