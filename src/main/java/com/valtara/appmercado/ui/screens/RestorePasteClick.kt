/*
 * Paste handler for restoring a backup: it reads the clipboard text and acts only when that text
 * has non-whitespace content.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

internal class RestorePasteClick(
    private val clipboardManager: ClipboardManager,
    private val onRestoreBackup: (String) -> Unit,
    private val context: Context,
    private val showRestoreDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // No clipboard text gives null, which orEmpty turns into "".
        val clipboard = clipboardManager.getText()?.text.orEmpty()
        if (clipboard.isNotBlank()) {
            showRestoreDialogState.value = false
            onRestoreBackup(clipboard)
        } else {
            // Blank text keeps the dialog open and shows a short toast instead.
            Toast.makeText(context, "A área de transferência está vazia.", Toast.LENGTH_SHORT).show()
        }
    }
}
