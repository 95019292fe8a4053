/*
 * STAND-IN for play-services' GoogleAuthUtil and its exceptions, which google-api-client-android's
 * GoogleAccountCredential calls for its OAuth token (see README, "Stand-ins"). The token goes to
 * the account signed in with the sign-in stand-in, for the scopes granted at its sign-in, and is
 * the one the Drive replacement server (stubs/drive/DriveServer.kt) accepts.
 */
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import stubs.drive.DriveServer
import java.io.IOException

object GoogleAuthUtil {
    /** [scope] is "oauth2:" and the scope URIs, separated by spaces. */
    @JvmStatic
    @Throws(IOException::class, GoogleAuthException::class)
    fun getToken(context: Context, accountName: String?, scope: String): String {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null || account.email != accountName) throw GoogleAuthException("BadUsername")
        if (!account.grantedScopes.containsAll(scope.removePrefix("oauth2:").trim().split(' ').map(::Scope))) {
            throw UserRecoverableAuthException("NeedPermission", Intent(GoogleSignIn.ACTION_SIGN_IN))
        }
        return DriveServer.ACCESS_TOKEN
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

/** Named in GoogleAccountCredential's catch clauses; the stand-in never throws it. */
open class GooglePlayServicesAvailabilityException(message: String?, val connectionStatusCode: Int, intent: Intent?) :
    UserRecoverableAuthException(message, intent)
