package com.valtara.appmercado.ui.screens

// Reenvia el click del mes con su key correspondiente.
internal class MonthClickAction(
    private val onMonthClick: (String) -> Unit,
    private val monthYear: String
) : () -> Unit {
    override fun invoke() {
        // monthYear uses the "MM/yyyy" form built in MonthHistoryRowContent.
        onMonthClick(monthYear)
    }
}
