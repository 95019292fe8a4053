/*
 * Shows a short success toast with the establishment name, or "Nota" when it is null, and the
 * result's item count.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.data.remote.NfceExtractionResult

internal fun showCapturedNfceToast(result: NfceExtractionResult, context: Context, newId: Long?) {
    // Nothing is shown when newId is null.
    if (newId != null) {
        Toast
            .makeText(context, "✅ ${result.establishmentName ?: "Nota"}: ${result.items.size} produtos importados!", Toast.LENGTH_SHORT)
            .show()
    }
}
