package com.valtara.appmercado.data.cloud

/**
 * Metadados do backup localizado no Google Drive.
 */
data class CloudBackupMetadata(
    val fileId: String,
    val fileName: String,
    val modifiedTimeMillis: Long,
    val sizeBytes: Long
)
