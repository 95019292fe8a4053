package com.valtara.appmercado.data.cloud

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Gerenciador do ciclo de vida e agendamento dos trabalhos de backup (BackupWorker).
 * 
 * Integra-se ao WorkManager do Android para executar em segundo plano de forma otimizada,
 * respeitando as restrições do sistema operacional de economia de bateria e conexões.
 */
object AutoBackupScheduler {
    private const val UNIQUE_WORK_NAME = "somaai_daily_cloud_backup"
    private const val WORK_TAG = "SomaAiAutoBackupWork"

    /**
     * Agenda o trabalho periódico de backup automático diário.
     * Configurado para ocorrer a cada 24 horas na rede Wi-Fi ou dados móveis.
     */
    fun scheduleDailyBackup(context: Context) {
        // CONNECTED accepts any network, so mobile data qualifies as well as Wi-Fi.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // One run per 24-hour period; the 30-minute flex lets WorkManager start it anywhere in the
        // last 30 minutes of each period.
        val backupRequest = PeriodicWorkRequest.Builder(
            BackupWorker::class.java,
            24,
            TimeUnit.HOURS,
            30,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag(WORK_TAG)
            .build()

        // Enfileira o trabalho de backup. Atualiza agendamentos anteriores com o mesmo nome único
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            backupRequest
        )
    }

    /**
     * Cancela definitivamente o trabalho de backup automático agendado.
     */
    fun cancelDailyBackup(context: Context) {
        // Cancels by the unique name used when scheduling; the tag is not used here.
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
    }
}
