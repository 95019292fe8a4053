/*
 * Closes the export options dialog and drops the pending export JSON, so no stale backup text
 * stays behind.
 */
package com.valtara.appmercado

import androidx.compose.runtime.MutableState

internal class DismissExportOptions(private val showExportOptionsDialog: MutableState<Boolean>, private val pendingExportJson: MutableState<String?>) : Function0<Unit> {
    override fun invoke() {
        showExportOptionsDialog.value = false
        pendingExportJson.value = null
    }
}
