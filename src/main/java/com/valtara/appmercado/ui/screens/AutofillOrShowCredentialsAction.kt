package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

// Fills in the saved login, or opens the credentials dialog when none is saved.
internal class AutofillOrShowCredentialsAction(
    private val hasSavedCreds: MutableState<Boolean>,
    private val context: Context,
    private val showCredentialsDialog: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
) : (() -> Unit) {
    override fun invoke() {
        // hasSavedCreds is read on each click, so the branch follows the current state.
        if (hasSavedCreds.value) {
            autofillCredentials(context, showCredentialsDialog, webView)
        } else {
            showCredentialsDialog.value = true
        }
    }
}
