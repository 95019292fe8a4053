package com.valtara.appmercado

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CopyBackupAction(private val context: Context, private val pendingExportJson: MutableState<String?>, private val showExportOptionsDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // "clipboard" is Context.CLIPBOARD_SERVICE; the cast fails if another service type comes
        // back.
        val clipboard = context.getSystemService("clipboard") as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Backup SomaAi", pendingExportJson.value))
        showExportOptionsDialog.value = false
        // Cleared after copying, since the clip now holds the text.
        pendingExportJson.value = null
        Toast.makeText(context, "Conteúdo copiado para a área de transferência!", Toast.LENGTH_SHORT).show()
    }
}
