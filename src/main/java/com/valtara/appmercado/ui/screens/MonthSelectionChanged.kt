/*
 * Checkbox callback that keeps one month key in the shared selection list in step with the box.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MonthSelectionChanged(
    private val selectedMonths: SnapshotStateList<String>,
    private val monthYear: String
) : Function1<Boolean, Unit> {
    override fun invoke(isChecked: Boolean) {
        // This acts on the state that was reported, not on what the list currently holds.
        if (isChecked) selectedMonths.add(monthYear) else selectedMonths.remove(monthYear)
    }
}
