/*
 * Callback object that copies each new CPF text into the shared inputCpf state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class CpfChangeAction(private val inputCpf: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        inputCpf.value = value
    }
}
