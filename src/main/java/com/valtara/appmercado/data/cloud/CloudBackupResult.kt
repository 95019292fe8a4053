package com.valtara.appmercado.data.cloud

/**
 * Resultado em formato selado de operações assíncronas do Google Drive.
 */
sealed class CloudBackupResult {
    data class Success(val metadata: CloudBackupMetadata) : CloudBackupResult()
    /**
     * exception is optional, so an error may carry only a message.
     */
    data class Error(val message: String, val exception: Throwable? = null) : CloudBackupResult()
}
