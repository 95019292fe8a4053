/*
 * Removes stored credentials through NfGoianaAuthHelper, then resets the shared CPF, password and
 * saved-credentials flag, closes the credentials dialog and shows a short confirmation toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valtara.appmercado.utils.NfGoianaAuthHelper

internal class ForgetCredentialsAction(
    private val context: Context,
    private val savedCpf: MutableState<String>,
    private val savedPassword: MutableState<String>,
    private val hasSavedCreds: MutableState<Boolean>,
    private val showCredentialsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        NfGoianaAuthHelper.clearCredentials(context)
        // The in-memory copies are reset as well, so state matches the now-empty store.
        savedCpf.value = ""
        savedPassword.value = ""
        hasSavedCreds.value = false
        showCredentialsDialog.value = false
        Toast.makeText(context, "Credenciais removidas.", Toast.LENGTH_SHORT).show()
    }
}
