/*
 * Error callback for a cloud backup: it clears the shared in-progress flag, then shows the error
 * message in a long toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CloudBackupError(private val context: Context, private val isCloudBackingUp: MutableState<Boolean>) : (String) -> Unit {
    override operator fun invoke(err: String) {
        isCloudBackingUp.value = false
        Toast.makeText(context, "❌ $err", Toast.LENGTH_LONG).show()
    }
}
