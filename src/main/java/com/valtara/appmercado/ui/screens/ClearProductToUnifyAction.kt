package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

/** Limpa o produto selecionado para unificação. */
internal class ClearProductToUnifyAction(private val productToUnify: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        // Setting null clears the selection, and readers of this state recompose.
        productToUnify.value = null
    }
}
