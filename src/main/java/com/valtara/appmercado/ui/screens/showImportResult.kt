/*
 * Shows a long toast with the number of extracted products, then passes the new session id to the
 * callback.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.data.remote.NfceExtractionResult

private fun showImportResult(
    context: Context,
    result: NfceExtractionResult,
    onSessionImported: (Long) -> Unit,
    newId: Long
) {
    Toast.makeText(
        context,
        "✅ Nota importada com sucesso (${result.items.size} produtos)!",
        Toast.LENGTH_LONG
    ).show()
    // The callback runs after the toast is queued.
    onSessionImported(newId)
}
