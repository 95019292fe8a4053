/*
 * Shows one pickable month of the import list, reading its notes from grouped and its checked
 * state from selectedMonths. The row click and the checkbox both hand selectedMonths and the month
 * to helper objects, so the selection lives in the caller's snapshot list. Reading that list here
 * makes the row recompose when it changes.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

/** One month of the import sheet: its checkbox, the month, how many notes and their sum. */
@Composable
internal fun MonthItemsContent(
    month: String,
    grouped: Map<String, List<NfGoianaNote>>,
    selectedMonths: SnapshotStateList<String>,
    currencyFormatter: NumberFormat,
    palette: GlassPalette,
) {
    // A month absent from grouped gives an empty list, so the row reads "0 notas" with a formatted
    // zero sum instead of failing.
    val notes = grouped[month].orEmpty()
    // This is a linear search of the list, and any copy of the month in it counts as selected.
    val isSelected = month in selectedMonths
    // The whole row is clickable, so tapping the text works as well as the checkbox. The toggle
    // helper gets the isSelected value read in this composition.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = MonthSelectionToggle(isSelected, selectedMonths, month)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = isSelected, onCheckedChange = MonthSelectionChanged(selectedMonths, month))
        Column {
            Text(month, color = palette.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
            // The sum adds each note's valor as a Double, so it is recomputed on every
            // recomposition of the row.
            Text(
                "${notes.size} notas • ${currencyFormatter.format(notes.sumOf { it.valor })}",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
