/*
 * Shows a long toast saying no valid code was found on the clipboard, on every call.
 */
package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class ClipboardEmptyToast(private val context: Context) : Function0<Unit> {
    override fun invoke() {
        Toast.makeText(context, "Nenhum código válido encontrado na área de transferência.", Toast.LENGTH_LONG).show()
    }
}
