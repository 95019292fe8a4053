/*
 * Stores the exported JSON as pending and opens the export options dialog, whose copy and share
 * actions then read that text.
 */
package com.valtara.appmercado

import androidx.compose.runtime.MutableState

internal class SetExportJsonAndShowOptions(private val pendingExportJson: MutableState<String?>, private val showExportOptionsDialog: MutableState<Boolean>) : Function1<String, Unit> {
    override fun invoke(jsonString: String) {
        pendingExportJson.value = jsonString
        showExportOptionsDialog.value = true
    }
}
