/*
 * Creates a session labeled by month and year, then makes its new id the current session.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.repository.ShoppingRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

suspend fun createNewSession(repository: ShoppingRepository, currentSessionId: MutableStateFlow<Long?>, customTimestamp: Long?, specificMonthYear: String?, establishmentName: String) {
    val sdf = SimpleDateFormat("MM/yyyy", Locale.getDefault())
    // Without a custom timestamp the current time is used, and that same value is stored with the
    // session.
    val targetDate = customTimestamp ?: System.currentTimeMillis()
    // A given label is used as is; otherwise the date is formatted as two-digit month, slash,
    // four-digit year.
    val monthYear = specificMonthYear ?: sdf.format(Date(targetDate))
    val id = repository.createSession(monthYear, establishmentName, targetDate)
    // Set only after the repository returns the id.
    currentSessionId.value = id
}
