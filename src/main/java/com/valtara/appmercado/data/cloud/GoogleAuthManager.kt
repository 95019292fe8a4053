/*
 * Keeps the Google sign-in state used for Drive backups. A private SharedPreferences file stores
 * the profile and backup settings, and a StateFlow mirrors them so observers see each change.
 * Sign-in runs through getFreshSignInIntent, then handleSignInSuccess, which saves the returned
 * account and schedules the daily backup when auto backup is on. The settings setters write the
 * preference first and then copy the flow value, which is null while no user is stored. signOut
 * clears every preference, empties the flow and cancels the schedule.
 */
package com.valtara.appmercado.data.cloud

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GoogleAuthManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("somaai_google_auth_prefs", Context.MODE_PRIVATE)
    /**
     * This initializer calls loadUserState, which reads prefs, so it must stay below the prefs
     * declaration; if the order were swapped, prefs would still be null when it is read here.
     */
    private val _userState = MutableStateFlow<GoogleUserData?>(loadUserState())
    val userState: StateFlow<GoogleUserData?> = _userState.asStateFlow()

    val driveScopeAppData = Scope("https://www.googleapis.com/auth/drive.appdata")
    val driveScopeFile = Scope("https://www.googleapis.com/auth/drive.file")

    /**
     * Built on first access. It requests e-mail, profile and the appdata Drive scope, which is the
     * scope hasDrivePermission checks.
     */
    val googleSignInClient: GoogleSignInClient by lazy {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestScopes(driveScopeAppData)
            .build()
        GoogleSignIn.getClient(context, gso)
    }

    private fun loadUserState(): GoogleUserData? {
        // The stored e-mail alone decides whether a user exists: without it the result is null,
        // even if other keys remain. Missing backup keys fall back to auto backup on and timestamp
        // 0.
        val email = prefs.getString("user_email", null) ?: return null
        return GoogleUserData(
            id = prefs.getString("user_id", null),
            displayName = prefs.getString("user_name", null),
            email = email,
            photoUrl = prefs.getString("user_photo", null),
            isAutoBackupEnabled = prefs.getBoolean("auto_backup_enabled", true),
            lastBackupTimestamp = prefs.getLong("last_backup_timestamp", 0L)
        )
    }

    // Refreshes the stored profile from the last signed-in account when it matches the saved e-mail
    fun syncCurrentGoogleAccount(): GoogleUserData? {
        val storedEmail = prefs.getString("user_email", null)
        if (storedEmail.isNullOrBlank()) {
            _userState.value = null
            return null
        }

        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account != null && account.email != null && account.email.equals(storedEmail, ignoreCase = true)) {
            val autoBackupEnabled = prefs.getBoolean("auto_backup_enabled", true)
            val lastBackupTimestamp = prefs.getLong("last_backup_timestamp", 0L)

            val data = GoogleUserData(
                id = account.id,
                displayName = account.displayName,
                email = account.email,
                photoUrl = account.photoUrl?.toString(),
                isAutoBackupEnabled = autoBackupEnabled,
                lastBackupTimestamp = lastBackupTimestamp
            )

            prefs.edit()
                .putString("user_id", data.id)
                .putString("user_name", data.displayName)
                .putString("user_email", data.email)
                .putString("user_photo", data.photoUrl)
                .apply()

            _userState.value = data
            return data
        }

        // If there is no cached account or its e-mail differs, the stored profile is returned
        // unchanged, and the flow is not updated on this path.
        return loadUserState()
    }

    fun getFreshSignInIntent(onReady: (Intent) -> Unit) {
        // Signing out first clears the cached account, so the returned intent shows the account
        // chooser instead of silently reusing the last account. onReady runs once the sign-out
        // task completes, whether it succeeded or failed.
        googleSignInClient.signOut().addOnCompleteListener {
            onReady(googleSignInClient.signInIntent)
        }
    }

    fun handleSignInSuccess(account: GoogleSignInAccount): GoogleUserData {
        // Only the profile keys are rewritten below, so the backup settings carry over when the
        // signed-in account changes.
        val autoBackupEnabled = prefs.getBoolean("auto_backup_enabled", true)
        val lastBackupTimestamp = prefs.getLong("last_backup_timestamp", 0L)
        
        val data = GoogleUserData(
            id = account.id,
            displayName = account.displayName,
            email = account.email,
            photoUrl = account.photoUrl?.toString(),
            isAutoBackupEnabled = autoBackupEnabled,
            lastBackupTimestamp = lastBackupTimestamp
        )
        
        prefs.edit()
            .putString("user_id", data.id)
            .putString("user_name", data.displayName)
            .putString("user_email", data.email)
            .putString("user_photo", data.photoUrl)
            .apply()
            
        _userState.value = data

        // Inicia o agendador, se ele estava configurado
        if (autoBackupEnabled) {
            AutoBackupScheduler.scheduleDailyBackup(context)
        }
        
        return data
    }

    fun setAutoBackupEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("auto_backup_enabled", enabled).apply()
        // With no user in the flow, the copy stays null, but the preference is still saved and the
        // schedule still changes.
        _userState.value = _userState.value?.copy(isAutoBackupEnabled = enabled)

        if (enabled) {
            AutoBackupScheduler.scheduleDailyBackup(context)
        } else {
            AutoBackupScheduler.cancelDailyBackup(context)
        }
    }

    fun updateLastBackupTimestamp(timestamp: Long) {
        prefs.edit().putLong("last_backup_timestamp", timestamp).apply()
        _userState.value = _userState.value?.copy(lastBackupTimestamp = timestamp)
    }

    fun signOut(onComplete: () -> Unit) {
        googleSignInClient.signOut().addOnCompleteListener {
            // clear also removes auto_backup_enabled, so the next sign-in falls back to true and
            // schedules the backup again.
            prefs.edit().clear().apply()
            _userState.value = null
            AutoBackupScheduler.cancelDailyBackup(context)
            onComplete()
        }
    }

    fun hasDrivePermission(account: GoogleSignInAccount? = null): Boolean {
        // Without an argument, the last signed-in account is used; if there is none, the result is
        // false.
        val signedInAccount = account ?: GoogleSignIn.getLastSignedInAccount(context) ?: return false
        return GoogleSignIn.hasPermissions(signedInAccount, driveScopeAppData)
    }
}
