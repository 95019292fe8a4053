/*
 * Confirm action for the cloud restore dialog. It hides the dialog, marks a restore as running,
 * then starts the view model's manual cloud restore.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class CloudRestoreConfirmAction(
    private val viewModel: ShoppingViewModel,
    private val context: Context,
    private val showCloudRestoreConfirmDialog: MutableState<Boolean>,
    private val isCloudRestoring: MutableState<Boolean>
) :
    Function0<Unit> {
        override fun invoke() {
            showCloudRestoreConfirmDialog.value = false
                // The busy flag is set before the call so it is already true when the restore
                // starts; both handlers reset it to false.
                isCloudRestoring.value = true
                viewModel.performManualCloudRestore(context, onSuccess = CloudRestoreSuccessHandler(context, isCloudRestoring), onError = CloudRestoreErrorHandler(context, isCloudRestoring))
        }
    }
