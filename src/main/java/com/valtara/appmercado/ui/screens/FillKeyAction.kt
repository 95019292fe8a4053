package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Ação que preenche a chave de acesso na página da SEFAZ carregada no
 * WebView, quando a chave tem 44 dígitos; caso contrário, avisa o usuário.
 */
internal class FillKeyAction(
    private val cleanKey: String,
    private val context: Context,
    private val webView: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        // Only the length is checked here. Any other key, including an empty one, leaves the
        // WebView untouched and just shows the short warning.
        if (cleanKey.length == 44) {
            autoFillKeyInPage(webView, cleanKey)
            Toast.makeText(
                context,
                "Chave inserida! Resolva o reCAPTCHA abaixo e clique em Consultar.",
                Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                context,
                "Digite ou cole a chave completa de 44 dígitos.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
