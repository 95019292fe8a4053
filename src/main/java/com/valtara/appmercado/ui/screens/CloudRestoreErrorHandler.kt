/*
 * Error callback for the manual cloud restore. It clears the restoring flag first, then shows a
 * long toast with the error text appended to a fixed prefix.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CloudRestoreErrorHandler(
    private val context: Context,
    private val isCloudRestoring: MutableState<Boolean>
) :
    Function1<String, Unit> {
        override fun invoke(err: String) {
            isCloudRestoring.value = false
                Toast.makeText(context, "❌ Erro ao restaurar: $err", Toast.LENGTH_LONG).show()
        }
    }
