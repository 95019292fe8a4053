/*
 * Shows one month's precomputed total and purchase count inside a clickable GlassSurface.
 * Formatting goes through the given formatter, and the tap is passed to onClick unchanged.
 * isSelected only switches on the surface highlight in the palette's blue.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/** One month of the history row: its name, total and number of purchases; a tap opens it. */
@Composable
internal fun MonthHistoryPill(
    monthName: String,
    total: Double,
    count: Int,
    isSelected: Boolean,
    formatter: NumberFormat,
    palette: GlassPalette,
    onClick: () -> Unit
) {
    // There is no width modifier, so the pill is as wide as its widest line of text.
    GlassSurface(
        shape = RoundedCornerShape(18.dp),
        highlighted = isSelected,
        highlightColor = palette.accentBlue,
        elevation = 3.dp,
        onClick = onClick,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Column {
            Text(monthName, color = palette.textPrimary, fontWeight = FontWeight.Bold)
            Text(formatter.format(total), color = palette.accentBlue, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.bodyMedium)
            // The count is printed as is, with "compra(s)" covering singular and plural, so zero
            // shows "0 compra(s)".
            Text("$count compra(s)", color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
