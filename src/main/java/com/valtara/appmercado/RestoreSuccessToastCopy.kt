package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class RestoreSuccessToastCopy(private val context: Context) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        // Same text as RestoreSuccessToast; change both together to keep messages consistent.
        Toast.makeText(context, "Backup restaurado com sucesso! " + it + " listas recuperadas.", Toast.LENGTH_LONG).show()
    }
}
