/*
 * Success callback for the manual cloud restore. It clears the restoring flag and shows a long
 * toast with the count, so 3 reads "3 listas recuperadas do Google Drive".
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class CloudRestoreSuccessHandler(
    private val context: Context,
    private val isCloudRestoring: MutableState<Boolean>
) :
    Function1<Int, Unit> {
        override fun invoke(restoredCount: Int) {
            isCloudRestoring.value = false
                Toast.makeText(context, "✅ Sucesso! ${restoredCount} listas recuperadas do Google Drive.", Toast.LENGTH_LONG).show()
        }
    }
