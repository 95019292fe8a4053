/*
 * Lays out a three-part bar: a previous arrow, the month and year centred between, and a next
 * arrow. The header holds no state. The caller decides which month is shown and whether each arrow
 * is enabled, and the arrows only call onPrevious or onNext. Only the month name is animated; the
 * year text changes without a transition.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassPalette

/** The month shown, between arrows to the previous and the next month; an arrow at either end is disabled. */
@Composable
internal fun MonthNavigatorHeader(
    monthName: String,
    year: String,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    palette: GlassPalette,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // SpaceBetween pins the two arrows to the edges and leaves the title column in the space
    // between them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Enabling is driven only by canGoPrevious, so the caller must work out where the range
        // ends.
        GlassIconButton(onClick = onPrevious, icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Mês anterior", enabled = canGoPrevious)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // AnimatedContent is keyed on the monthName string, so the transition runs only when
            // the text changes. Moving to the same month in another year changes only the year
            // line. label names the animation in tooling.
            AnimatedContent(monthName, transitionSpec = MonthNavigatorHeaderTransition, label = "monthName") { name ->
                Text(name, color = palette.textPrimary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
            }
            // The year arrives as a ready-made string and is printed as given.
            Text(year, color = palette.textSecondary, style = MaterialTheme.typography.labelMedium)
        }
        // Mirrors the left arrow and is gated by canGoNext.
        GlassIconButton(onClick = onNext, icon = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Próximo mês", enabled = canGoNext)
    }
}
