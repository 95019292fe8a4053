/*
 * Turns a mutable int state into an (Int) -> Unit callback that stores the chosen month.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableIntState

class ReportsScreenMonthSelect(
    private val selectedMonth: MutableIntState
) : (Int) -> Unit {
    override fun invoke(month: Int) {
        selectedMonth.intValue = month
    }

}
