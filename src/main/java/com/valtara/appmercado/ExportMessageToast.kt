/*
 * Shows each export message, unchanged, in a long toast.
 */
package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class ExportMessageToast(private val context: Context) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
