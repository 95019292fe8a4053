/*
 * Click handler that flips whether one month is in the shared selection list.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MonthSelectionToggle(
    private val isSelected: Boolean,
    private val selectedMonths: SnapshotStateList<String>,
    private val monthYear: String
) : Function0<Unit> {
    override fun invoke() {
        // isSelected is fixed when the instance is built, so a new instance is needed whenever the
        // selection changes.
        if (isSelected) selectedMonths.remove(monthYear) else selectedMonths.add(monthYear)
    }
}
