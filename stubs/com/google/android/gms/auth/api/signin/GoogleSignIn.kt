/*
 * STAND-IN for Google Sign-In (play-services-auth), which is a sign-in service and is not rebuilt
 * here (see README, "Stand-ins"). Only the members that the app calls. One fixed account stands
 * for the device's Google account: the sign-in Intent carries it with the scopes the options ask
 * for, and handing that Intent back as the activity result's data signs it in. It stays signed in
 * on this device (SharedPreferences) until signOut.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val EXTRA_EMAIL = "email"
    internal const val EXTRA_DISPLAY_NAME = "display_name"
    internal const val EXTRA_SCOPES = "scopes"
    private const val PREFS_NAME = "google_sign_in_standin"

    // the device's storage, as the sign-in result (an Intent) brings no Context of its own
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    private fun prefs(context: Context) =
        context.applicationContext.also { appContext = it }.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient {
        prefs(context)
        return GoogleSignInClient(context.applicationContext, options)
    }

    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val prefs = prefs(context)
        val email = prefs.getString(EXTRA_EMAIL, null) ?: return null
        return GoogleSignInAccount(email, prefs.getString(EXTRA_DISPLAY_NAME, null), prefs.getStringSet(EXTRA_SCOPES, emptySet())!!.map(::Scope).toSet())
    }

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL) ?: return Task(null, ApiException("12501: sign-in cancelled"))
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().toSet()
        val displayName = data.getStringExtra(EXTRA_DISPLAY_NAME)
        appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(EXTRA_EMAIL, email).putString(EXTRA_DISPLAY_NAME, displayName).putStringSet(EXTRA_SCOPES, scopes).apply()
        return Task(GoogleSignInAccount(email, displayName, scopes.map(::Scope).toSet()))
    }

    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())

    internal fun signOut(context: Context) = prefs(context).edit().clear().apply()
}

/** The stand-in's account: its id is its e-mail, and it has no photo. */
class GoogleSignInAccount internal constructor(email: String, val displayName: String?, val grantedScopes: Set<Scope>) {
    val email: String? = email
    val id: String? = email
    val photoUrl: Uri? = null
    val account: Account? = Account(email, "com.google")
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "usuario.somaai@gmail.com")
            .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Usuário SomaAi")
            .putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())

    fun signOut(): Task<Void?> {
        GoogleSignIn.signOut(context)
        return Task(null)
    }
}

class GoogleSignInOptions private constructor(internal val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableSet()
        fun requestEmail() = apply { scopes += Scope("email") }
        fun requestProfile() = apply { scopes += Scope("profile") }
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid"), Scope("profile")))
    }
}
