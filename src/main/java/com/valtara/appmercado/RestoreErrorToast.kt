/*
 * Shows the given restore error message, as is, in a long toast.
 */
package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class RestoreErrorToast(private val context: Context) : Function1<String, Unit> {
    override fun invoke(errorMsg: String) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
    }
}
