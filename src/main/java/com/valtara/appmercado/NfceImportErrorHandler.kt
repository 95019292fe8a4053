package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

// Exibe a mensagem de erro da importação da nota.
internal class NfceImportErrorHandler(private val context: Context) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        // Long duration, so the error message stays visible longer than the success toast.
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
    }
}
