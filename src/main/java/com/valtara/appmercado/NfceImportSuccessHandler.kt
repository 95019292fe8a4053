package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

// Avisa que a nota foi importada e carrega a sessão criada.
internal class NfceImportSuccessHandler(
    private val context: Context,
    private val viewModel: ShoppingViewModel
) : (Long) -> Unit {
    override fun invoke(sessionId: Long) {
        Toast.makeText(context, "Nota importada com sucesso!", Toast.LENGTH_SHORT).show()
        // Shows the confirmation first, then loads the session whose id the import produced.
        viewModel.loadSession(sessionId)
    }
}
