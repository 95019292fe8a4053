package com.valtara.appmercado.ui.screens

// ── Data class para navegação por DIA ────────────────────────────────────────
data class DailyData(
    val day: Int,
    val dayLabel: String,
    val total: Double,
    val sessionCount: Int,
    val isSelected: Boolean,
    val isToday: Boolean = false
)
