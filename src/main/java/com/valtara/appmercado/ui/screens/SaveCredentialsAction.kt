/*
 * Validates the typed CPF and password, stores them through NfGoianaAuthHelper and mirrors them
 * into the saved-credentials state. On success it closes the dialog, confirms with a toast and
 * then calls autofillCredentials.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.utils.NfGoianaAuthHelper

internal class SaveCredentialsAction(
    private val context: Context,
    private val inputCpf: MutableState<String>,
    private val inputPassword: MutableState<String>,
    private val savedCpf: MutableState<String>,
    private val savedPassword: MutableState<String>,
    private val hasSavedCreds: MutableState<Boolean>,
    private val showCredentialsDialog: MutableState<Boolean>,
    private val webView: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        // isNotBlank rejects whitespace-only input, so a CPF of "   " takes the else branch and
        // nothing is stored.
        if (inputCpf.value.isNotBlank() && inputPassword.value.isNotBlank()) {
            // NfGoianaAuthHelper trims both values as it stores them.
            NfGoianaAuthHelper.saveCredentials(context, inputCpf.value, inputPassword.value)
            savedCpf.value = inputCpf.value
            savedPassword.value = inputPassword.value
            hasSavedCreds.value = true
            showCredentialsDialog.value = false
            Toast.makeText(context, "Credenciais salvas com sucesso!", Toast.LENGTH_SHORT).show()
            // Called last, after the dialog flag has already been set to false.
            autofillCredentials(context, showCredentialsDialog, webView)
        } else {
            Toast.makeText(context, "Preencha o CPF e a Senha.", Toast.LENGTH_SHORT).show()
        }
    }
}
