/*
 * Opens the platform date picker preset to a given timestamp and returns the chosen date as epoch
 * milliseconds through a callback.
 */
package com.valtara.appmercado.utils

import android.app.DatePickerDialog
import android.content.Context
import java.util.Calendar

object DatePickerHelper {
    fun showDatePicker(
        context: Context,
        initialTimestamp: Long = System.currentTimeMillis(),
        onDateSelected: (Long) -> Unit
    ) {
        val calendar = Calendar.getInstance().apply { timeInMillis = initialTimestamp }
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        DatePickerDialog(context, { _, y, m, d ->
            val newCalendar = Calendar.getInstance().apply {
                timeInMillis = initialTimestamp // Mantem a hora original se você só quer mudar a data
                set(Calendar.YEAR, y)
                set(Calendar.MONTH, m)
                set(Calendar.DAY_OF_MONTH, d)
            }
            // Example: starting at 14:30 on the 3rd and picking the 10th gives 14:30 on the 10th,
            // in the device time zone.
            onDateSelected(newCalendar.timeInMillis)
        }, year, month, day).show()
    }
}
