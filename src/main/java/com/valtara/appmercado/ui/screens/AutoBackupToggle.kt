/*
 * Boolean callback that passes the auto-backup choice to the view model, then shows a short toast
 * naming the new state.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class AutoBackupToggle(private val viewModel: ShoppingViewModel, private val context: Context) : (Boolean) -> Unit {
    override operator fun invoke(enabled: Boolean) {
        viewModel.setAutoBackupEnabled(enabled)
        // The toast text comes from the argument itself, not from a value read back from the view
        // model.
        Toast.makeText(
            context,
            if (enabled) "Backup diário ativado." else "Backup diário desativado.",
            Toast.LENGTH_SHORT
        ).show()
    }
}
