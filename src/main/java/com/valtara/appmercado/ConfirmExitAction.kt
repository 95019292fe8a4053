package com.valtara.appmercado

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState

internal class ConfirmExitAction(private val context: Context, private val showExitConfirmDialog: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // Cleared first, so the dialog closes even when the context is not an Activity.
        showExitConfirmDialog.value = false
        // Only an Activity context can be finished
        (context as? Activity)?.finish()
    }
}
