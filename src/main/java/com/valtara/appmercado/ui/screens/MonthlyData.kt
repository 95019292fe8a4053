package com.valtara.appmercado.ui.screens

// ── Data class para navegação por MÊS ────────────────────────────────────────
data class MonthlyData(
    val monthIndex: Int,
    val monthLabel: String,
    val total: Double,
    val isSelected: Boolean
)
