/*
 * Adapts a date-edit callback into a no-argument action. Invoking it opens a date picker seeded
 * with the session's timestamp and passes the chosen Long value to onEditDate.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.utils.DatePickerHelper

internal class RecentSessionEditDateAction(
    private val context: Context,
    private val session: ShoppingSession,
    private val onEditDate: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        DatePickerHelper.showDatePicker(
            context = context,
            initialTimestamp = session.timestamp,
            onDateSelected = { newMillis -> onEditDate(newMillis) }
        )
    }
}
