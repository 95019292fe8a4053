/*
 * Draws the calendar-month icon at 17 dp in the palette's blue accent, as a composable lambda
 * object that can be passed straight into an icon slot.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

internal class ModernSessionReceiptCardCalendarIcon(
    private val palette: GlassPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // contentDescription gives screen readers the Portuguese label for changing the date.
        Icon(
            Icons.Filled.CalendarMonth,
            contentDescription = "Alterar Data",
            modifier = Modifier.size(17.dp),
            tint = palette.accentBlue,
        )
    }
}
