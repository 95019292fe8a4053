/*
 * Closes the local restore dialog, then opens the file picker through the launcher it was given.
 * The picked Uri goes to that launcher's own result callback.
 */
package com.valtara.appmercado.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LocalRestoreFilePickAction(
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showLocalRestoreDialog: MutableState<Boolean>
) : Function0<Unit> {
        override fun invoke() {
            showLocalRestoreDialog.value = false
                filePickerLauncher.launch("*/*")
        }
    }
