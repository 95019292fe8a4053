package com.valtara.appmercado.data.cloud

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper

/**
 * Worker do WorkManager para rodar backups automáticos do Google Drive em segundo plano.
 */
class BackupWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val googleAuthManager = GoogleAuthManager(context)
        
        // Verifica se o backup automático está ativado para a conta atual
        val userData = googleAuthManager.syncCurrentGoogleAccount()
        // No user or auto-backup turned off counts as success, so this case is not treated as an
        // error.
        if (userData == null || !userData.isAutoBackupEnabled) {
            return Result.success() // Backup desativado ou sem usuário logado
        }

        // Obtém a conta logada
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return Result.failure()
        
        // Verifica se ainda possui permissão do Drive concedida em background
        if (!googleAuthManager.hasDrivePermission(account)) {
            // A missing account or missing Drive permission ends this run as failure, without
            // retry.
            return Result.failure()
        }

        // Any exception from the database, export or upload leads to retry, so WorkManager
        // reschedules the run with backoff.
        return try {
            // Custom categories and overrides go into the backup, so load them in this process too
            CategoryHelper.init(context)
            // Obtém o banco de dados Room do singleton AppDatabase
            val db = AppDatabase.getDatabase(context)
            val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
            
            // Executa a exportação dos dados para formato JSON
            val jsonBackup = repository.exportFullBackupJson()
            
            // Realiza o upload
            val uploadResult = GoogleDriveManager.uploadBackup(context, account, jsonBackup)
            
            // Only a successful upload updates the last-backup timestamp, taken from the Drive
            // file's modified time rather than the device clock.
            when (uploadResult) {
                is CloudBackupResult.Success -> {
                    // Salva timestamp do último backup de sucesso
                    googleAuthManager.updateLastBackupTimestamp(uploadResult.metadata.modifiedTimeMillis)
                    Result.success()
                }
                is CloudBackupResult.Error -> {
                    Result.retry() // Tenta executar novamente mais tarde
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.retry()
        }
    }
}
