/*
 * Implements () -> Unit, so it fits any no-argument handler; each invocation calls
 * saveProductAlias with the candidate's name first, then currentCanonical.
 */
package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class LinkAliasAction(
    private val viewModel: ShoppingViewModel,
    private val candidate: ProductSuggestion,
    private val currentCanonical: String
) : () -> Unit {
    override fun invoke() {
        viewModel.saveProductAlias(candidate.name, currentCanonical)
    }
}
