/*
 * Shows a short toast saying no products were found on this screen yet.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showNoProductsFoundToast(context: Context) {
    Toast
        .makeText(context, "Nenhum produto encontrado nesta tela ainda. Aguarde o carregamento.", Toast.LENGTH_SHORT)
        .show()
}
