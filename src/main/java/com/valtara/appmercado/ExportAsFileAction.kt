/*
 * Closes the export options dialog and launches the document-creation launcher with the default
 * file name as its input.
 */
package com.valtara.appmercado

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ExportAsFileAction(private val createDocumentLauncher: ManagedActivityResultLauncher<String, Uri>, private val defaultFileName: String, private val showExportOptionsDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showExportOptionsDialog.value = false
        createDocumentLauncher.launch(defaultFileName)
    }
}
