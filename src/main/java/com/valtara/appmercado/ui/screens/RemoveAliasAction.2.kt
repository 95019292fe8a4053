package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

private class RemoveAliasAction(
    private val viewModel: ShoppingViewModel,
    private val candidate: ProductSuggestion
) : () -> Unit {
    override fun invoke() {
        // Removing needs only the candidate's name; no canonical name is passed.
        viewModel.removeProductAlias(candidate.name)
    }
}
