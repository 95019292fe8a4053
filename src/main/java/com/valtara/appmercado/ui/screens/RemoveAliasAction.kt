package com.valtara.appmercado.ui.screens

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

/** Remove o apelido do produto indicado. */
internal class RemoveAliasAction(
    private val viewModel: ShoppingViewModel,
    private val targetRawName: String
) : () -> Unit {

    // Removing a candidate needs only its name; no canonical name is passed.
    constructor(viewModel: ShoppingViewModel, candidate: ProductSuggestion) : this(viewModel, candidate.name)

    override fun invoke() {
        // Uses the name captured at construction, not any later value.
        viewModel.removeProductAlias(targetRawName)
    }
}
