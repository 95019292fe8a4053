/*
 * Starts a manual cloud backup. It sets the shared busy flag, then asks the view model to run the
 * backup with success and error callbacks that both clear the flag.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class StartCloudBackup(
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val isCloudBackingUp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This must be set before the call, because a callback that runs synchronously would
        // otherwise reset the flag first and leave it stuck at true.
        isCloudBackingUp.value = true
        viewModel.performManualCloudBackup(
            context = context,
            onSuccess = CloudBackupSuccess(context, isCloudBackingUp),
            onError = CloudBackupError(context, isCloudBackingUp)
        )
    }
}
