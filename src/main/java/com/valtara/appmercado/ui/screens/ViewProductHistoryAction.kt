/*
 * Click handler that writes the captured report's name into selectedProductForHistory and changes
 * no other state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.data.local.entity.ProductReport

internal class ViewProductHistoryAction(
    private val report: ProductReport,
    private val selectedProductForHistory: MutableState<String?>,
): () -> Unit {
    
    override fun invoke() {
        selectedProductForHistory.value = report.name
    }
}
