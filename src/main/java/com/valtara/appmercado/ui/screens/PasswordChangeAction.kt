/*
 * Callback object that writes each new password text into the shared inputPassword state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class PasswordChangeAction(private val inputPassword: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        inputPassword.value = value
    }
}
