/*
 * Shows a long toast with the parsed item count when newId is non-null, and otherwise a short
 * already-updated toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.data.local.entity.ShoppingItem

internal fun showNfceImportedToast(
    context: Context,
    parsedItems: List<ShoppingItem>,
    estabName: String,
    onDone: (() -> Unit)?,
    newId: Long?,
) {
    if (newId != null) {
        Toast
            .makeText(context, "✅ $estabName: ${parsedItems.size} produtos importados!", Toast.LENGTH_LONG)
            .show()
    } else {
        Toast
            .makeText(context, "$estabName já atualizada no aplicativo.", Toast.LENGTH_SHORT)
            .show()
    }
    // onDone runs after either toast and is skipped when it is null.
    onDone?.invoke()
}
