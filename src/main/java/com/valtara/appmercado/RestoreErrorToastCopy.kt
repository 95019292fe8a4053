package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class RestoreErrorToastCopy(private val context: Context) : Function1<String, Unit> {
    override fun invoke(errorMsg: String) {
        // Duplicates RestoreErrorToast; keep both in step when changing this toast.
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
    }
}
