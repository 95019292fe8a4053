/*
 * Immutable value holding a Google user's optional profile fields and auto-backup settings, which
 * default to enabled with a zero timestamp.
 */
package com.valtara.appmercado.data.cloud

data class GoogleUserData(
    val id: String? = null,
    val displayName: String? = null,
    val email: String? = null,
    val photoUrl: String? = null,
    val isAutoBackupEnabled: Boolean = true,
    val lastBackupTimestamp: Long = 0L
)
