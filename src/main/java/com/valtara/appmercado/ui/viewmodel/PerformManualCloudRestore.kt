/*
 * Downloads the Drive backup for the account, restores it via the repository and reports the
 * restored session count or an error.
 */
package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valtara.appmercado.data.cloud.GoogleDriveManager
import com.valtara.appmercado.data.repository.ShoppingRepository

suspend fun performManualCloudRestore(
    context: Context,
    account: GoogleSignInAccount,
    repository: ShoppingRepository,
    onError: (String) -> Unit,
    onSuccess: (Int) -> Unit
) {
    try {
        val jsonStr = GoogleDriveManager.downloadBackup(context, account)
        // Null or blank downloads count as no backup, so the repository never receives empty JSON.
        if (jsonStr != null && jsonStr.isNotBlank()) {
            val restoredSessionsCount = repository.restoreFullBackupJson(context, jsonStr)
            onSuccess(restoredSessionsCount)
        } else {
            onError("Nenhum arquivo de backup encontrado no seu Google Drive.")
        }
    } catch (e: Exception) {
        // Download, restore and onSuccess failures all end here.
        onError("Erro ao restaurar backup: ${GoogleDriveManager.extractErrorMessage(e)}")
    }
}
