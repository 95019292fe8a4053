/*
 * Success callback for a cloud backup: it clears the shared in-progress flag and shows a long
 * confirmation toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.data.cloud.CloudBackupMetadata

internal class CloudBackupSuccess(private val context: Context, private val isCloudBackingUp: MutableState<Boolean>) : (CloudBackupMetadata) -> Unit {
    override operator fun invoke(metadata: CloudBackupMetadata) {
        // Clearing this MutableState recomposes every composable that reads it, which ends their
        // busy display.
        isCloudBackingUp.value = false
        Toast.makeText(context, "✅ Backup salvo com sucesso no Google Drive!", Toast.LENGTH_LONG).show()
    }
}
