/*
 * Click handler that stores the captured report's name in productToUnify; repeated calls write the
 * same value.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.data.local.entity.ProductReport

internal class UnifyProductAction(
    private val report: ProductReport,
    private val productToUnify: MutableState<String?>,
): () -> Unit {
    
    override fun invoke() {
        productToUnify.value = report.name
    }
}
