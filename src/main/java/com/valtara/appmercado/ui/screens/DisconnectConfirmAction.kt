/*
 * Confirm action for the disconnect dialog. It hides the dialog first, then asks the view model to
 * sign out of Google. The callback it passes shows a toast when sign-out reports done.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class DisconnectConfirmAction(
    private val viewModel: ShoppingViewModel,
    private val showDisconnectConfirmDialog: MutableState<Boolean>,
    private val context: Context
) :
    Function0<Unit> {
        override fun invoke() {
            showDisconnectConfirmDialog.value = false
                viewModel.signOutGoogle(onDone = SignOutDoneAction(context))
        }
    }
