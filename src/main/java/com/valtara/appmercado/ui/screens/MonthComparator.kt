/*
 * Compares month keys by parsing each one with a fresh default-locale SimpleDateFormat and then
 * comparing the resulting dates.
 */
package com.valtara.appmercado.ui.screens

import java.text.SimpleDateFormat
import java.util.Locale

// Orders "MM/yyyy" month keys chronologically
internal object MonthComparator : (String, String) -> Int {
    override fun invoke(first: String, second: String): Int {
        // A key that does not match MM/yyyy makes parse throw ParseException.
        val d1 = SimpleDateFormat("MM/yyyy", Locale.getDefault()).parse(first)
        val d2 = SimpleDateFormat("MM/yyyy", Locale.getDefault()).parse(second)
        return d1?.compareTo(d2) ?: 0
    }
}
