/*
 * Passes the given sign-in Intent straight to the activity result launcher, whose ActivityResult
 * is handled where that launcher was registered.
 */
package com.valtara.appmercado

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class LaunchGoogleSignIn(private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>) : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        googleSignInLauncher.launch(intent)
    }
}
