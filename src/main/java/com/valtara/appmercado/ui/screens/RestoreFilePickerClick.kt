/*
 * Click handler that closes the restore dialog and then opens the file picker through the given
 * launcher.
 */
package com.valtara.appmercado.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RestoreFilePickerClick(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val showRestoreDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRestoreDialogState.value = false
        launcher.launch("*/*")
    }
}
