/*
 * Restores a local backup from clipboard text. Non-blank text closes the dialog and goes to the
 * restore callback. A blank clipboard keeps the dialog open and shows a short toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

internal class PasteFromClipboardAction(
    private val clipboardManager: ClipboardManager,
    private val onRestoreLocalBackup: Function1<String, Unit>,
    private val context: Context,
    private val showLocalRestoreDialog: MutableState<Boolean>
) : Function0<Unit> {
        override fun invoke() {
            // A missing clip becomes an empty string, so null, empty and whitespace-only
            // clipboards all take the toast branch below.
            val text = clipboardManager.getText()?.text ?: ""
                if (text.isNotBlank()) {
                    showLocalRestoreDialog.value = false
                        onRestoreLocalBackup(text)
                } else {
                    Toast.makeText(context, "A área de transferência está vazia.", Toast.LENGTH_SHORT).show()
                }
        }
    }
