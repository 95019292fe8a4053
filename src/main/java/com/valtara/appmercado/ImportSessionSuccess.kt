/*
 * After an import, shows a short success toast and then asks the view model to load the imported
 * session by its id.
 */
package com.valtara.appmercado

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class ImportSessionSuccess(private val context: Context, private val viewModel: ShoppingViewModel) : Function1<Long, Unit> {
    override fun invoke(sessionId: Long) {
        Toast.makeText(context, "Lista importada com sucesso!", Toast.LENGTH_SHORT).show()
        viewModel.loadSession(sessionId)
    }
}
