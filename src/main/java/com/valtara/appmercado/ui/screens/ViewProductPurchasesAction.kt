/*
 * Click handler that writes the captured report's name into both selectedProductForHistory and
 * productForPurchasesModal, so one tap sets the history selection and the purchases modal target
 * together.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.data.local.entity.ProductReport

internal class ViewProductPurchasesAction(
    private val report: ProductReport,
    private val selectedProductForHistory: MutableState<String?>,
    private val productForPurchasesModal: MutableState<String?>,
): () -> Unit {
    
    override fun invoke() {
        selectedProductForHistory.value = report.name
        productForPurchasesModal.value = report.name
    }
}
