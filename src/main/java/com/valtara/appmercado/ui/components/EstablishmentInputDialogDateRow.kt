/*
 * Draws the dialog's date row, with a calendar icon and the selected date on the left and an
 * accent-tinted rounded surface on the right. The date text reads the shared selectedTimestamp
 * state and formats it with the supplied SimpleDateFormat. Any write to that state therefore
 * changes what this row shows on the next recomposition.
 */
package com.valtara.appmercado.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

internal class EstablishmentInputDialogDateRow(
    private val palette: GlassPalette,
    private val format: SimpleDateFormat,
    private val selectedTimestamp: MutableState<Long>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // SpaceBetween keeps the icon-and-date group at the start of the full width and the
        // surface at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description leaves the icon out of accessibility output, so the
                // date text carries the meaning.
                Icon(
                    imageVector = Icons.Default.CalendarToday,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.accentBlue,
                )
                val isToday =
                    remember(selectedTimestamp.value) {
                        val today = Calendar.getInstance()
                        val selected = Calendar.getInstance().apply { timeInMillis = selectedTimestamp.value }
                        // Both fields come from Calendar instances in the default time zone.
                        // Matching the day-of-year alone would treat the same date in different
                        // years as today.
                        today.get(Calendar.YEAR) == selected.get(Calendar.YEAR) &&
                            today.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)
                    }
                Text(
                    text = if (isToday) "Hoje (${format.format(Date(selectedTimestamp.value))})" else format.format(Date(selectedTimestamp.value)),
                    color = palette.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Surface(
                shape = RoundedCornerShape(8.dp),
                color = palette.accentBlue.copy(alpha = 0.16f),
            ) {
                establishmentInputDialogSurfaceContent(palette)
            }
        }
    }
}
