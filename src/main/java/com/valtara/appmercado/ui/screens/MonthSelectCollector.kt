/*
 * Collects page indices and selects the matching month from allMonths in the view model.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class MonthSelectCollector(
    private val allMonths: List<String>,
    private val viewModel: ShoppingViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Out-of-range indices, such as 2 with two months, are skipped.
        if (value in allMonths.indices) viewModel.selectMonth(allMonths[value])
    }
}
