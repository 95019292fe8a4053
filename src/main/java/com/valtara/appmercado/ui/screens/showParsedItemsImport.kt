/*
 * Shows a long toast counting the parsed items, then passes the new session id to the callback.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.data.local.entity.ShoppingItem

private fun showParsedItemsImport(
    context: Context,
    parsedItems: List<ShoppingItem>,
    onSessionImported: (Long) -> Unit,
    newId: Long
) {
    // An empty list still shows the success text, with a count of 0.
    Toast.makeText(
        context,
        "✅ Nota importada com sucesso (${parsedItems.size} produtos)!",
        Toast.LENGTH_LONG
    ).show()
    onSessionImported(newId)
}
