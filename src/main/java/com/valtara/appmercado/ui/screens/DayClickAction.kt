package com.valtara.appmercado.ui.screens

/** Clique em um dia do gráfico → repassa o dia para onDayClick. */
internal class DayClickAction(
    private val onDayClick: (Int) -> Unit,
    private val item: DailyData
) : () -> Unit {

    override fun invoke() {
        // Passes the day number, not the list index.
        onDayClick(item.day)
    }
}
