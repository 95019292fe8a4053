/*
 * Sign-out completion callback. When invoked, it shows a short toast saying the Google account was
 * disconnected.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.widget.Toast

internal class SignOutDoneAction(
    private val context: Context
) : Function0<Unit> {
        override fun invoke() {
            Toast.makeText(context, "Conta Google desconectada.", Toast.LENGTH_SHORT).show()
        }
    }
