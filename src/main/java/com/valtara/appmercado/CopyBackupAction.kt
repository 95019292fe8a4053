/*
 * Copies the pending backup JSON to the clipboard as plain text labelled "Backup SomaAi". It then
 * closes the export options dialog, clears the pending text and confirms with a short toast.
 */
package com.valtara.appmercado

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CopyBackupAction(private val context: Context, private val pendingExportJson: MutableState<String?>, private val showExportOptionsDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Backup SomaAi", pendingExportJson.value))
        showExportOptionsDialog.value = false
        // Cleared only after the clip is set, because the copy reads this value.
        pendingExportJson.value = null
        Toast.makeText(context, "Conteúdo copiado para a área de transferência!", Toast.LENGTH_SHORT).show()
    }
}
