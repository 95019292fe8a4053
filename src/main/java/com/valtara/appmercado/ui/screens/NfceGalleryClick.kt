/*
 * Click handler that closes the Nfce options dialog and then opens the launcher's picker.
 */
package com.valtara.appmercado.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class NfceGalleryClick(
    private val pickGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showNfceOptionsDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialogState.value = false
        pickGalleryLauncher.launch("image/*")
    }
}
