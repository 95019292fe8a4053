/*
 * Announces a finished restore in a long toast; for example, a restoredCount of 3 yields "… 3
 * listas recuperadas."
 */
package com.valtara.appmercado

import android.content.Context
import android.widget.Toast

internal class RestoreSuccessToast(private val context: Context) : Function1<Int, Unit> {
    override fun invoke(restoredCount: Int) {
        Toast.makeText(context, "Backup restaurado com sucesso! " + restoredCount + " listas recuperadas.", Toast.LENGTH_LONG).show()
    }
}
