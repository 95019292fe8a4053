/*
 * Closes the export options dialog, hands the pending backup JSON to shareBackupFile, then clears
 * it.
 */
package com.valtara.appmercado

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ShareBackupAction(private val showExportOptionsDialog: MutableState<Boolean>, private val pendingExportJson: MutableState<String?>, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        showExportOptionsDialog.value = false
        // Needs the pending JSON set by SetExportJsonAndShowOptions, and reads it here before it
        // is cleared.
        shareBackupFile(context, pendingExportJson.value!!)
        pendingExportJson.value = null
    }
}
