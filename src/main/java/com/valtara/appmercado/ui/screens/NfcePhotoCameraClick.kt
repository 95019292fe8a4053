/*
 * Click handler for the camera option: it closes the Nfce options dialog and then hands the
 * context, the take-picture launcher and the shared photo Uri state to launchFullResCamera.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class NfcePhotoCameraClick(
    private val showNfceOptionsDialogState: MutableState<Boolean>,
    private val context: Context,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val photoUriState: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        showNfceOptionsDialogState.value = false
        // This launcher takes a Uri and returns only a Boolean, so the result carries no image and
        // photoUriState is passed along with it.
        launchFullResCamera(context, takePictureLauncher, photoUriState)
    }
}
