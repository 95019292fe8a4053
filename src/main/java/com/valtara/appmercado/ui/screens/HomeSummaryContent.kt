/*
 * Formats figures the caller has already computed and chooses which of them to show; the only
 * arithmetic here is the sign test on the month-over-month change. A header row holds the title
 * and a button that passes taps straight to onOpenReports. Below it come an optional block of
 * month figures and then the year line, all formatted through the given currencyFormatter. The
 * card keeps no state, so it changes only when the caller passes new values.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

/**
 * Body of the home summary card. The current month's figures only show while the current year is
 * viewed; the selected year's total and count always show.
 */
@Composable
internal fun HomeSummaryContent(
    isViewingCurrentYear: Boolean,
    palette: GlassPalette,
    selectedYear: Int,
    onOpenReports: () -> Unit,
    currentMonthName: String,
    currencyFormatter: NumberFormat,
    currentMonthTotal: Double,
    momDiffPercentage: Double?,
    currentMonthCount: Int,
    currentAverageTicket: Double,
    selectedYearTotal: Double,
    selectedYearCount: Int
) {
    // spacedBy(6.dp) puts 6 dp between every child, so the gaps inside the month block follow the
    // same rule as those between the header and the year line.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Resumo", color = palette.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onOpenReports) { Text("Ver relatórios", color = palette.accentBlue) }
        }
        // When false, the whole block is skipped and the card shrinks to the header plus the year
        // total.
        if (isViewingCurrentYear) {
            Text("Gasto em $currentMonthName", color = palette.textSecondary, style = MaterialTheme.typography.labelMedium)
            Text(
                currencyFormatter.format(currentMonthTotal),
                color = palette.accentBlue,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineMedium
            )
            // A rise is spending more, so it takes the warning colour.
            if (momDiffPercentage != null) {
                // The plus sign is added only for positive values, because String.format already
                // writes the minus for negatives: 12.34 prints "+12.3%" and -5.0 prints "-5.0%".
                // Zero gets no sign and the green colour. String.format here uses the device's
                // default locale, so the decimal separator follows it.
                Text(
                    "${if (momDiffPercentage > 0) "+" else ""}${String.format("%.1f", momDiffPercentage)}% vs mês anterior",
                    color = if (momDiffPercentage > 0) palette.accentCoral else palette.accentGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The average ticket is shown exactly as passed and is not derived from the count and
            // total here, so a month with 0 purchases shows whatever average the caller supplies.
            Text(
                "$currentMonthCount compra(s) · ticket médio ${currencyFormatter.format(currentAverageTicket)}",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This line always uses the fixed plural "compras", unlike the month line's "compra(s)".
        Text(
            "Total em $selectedYear: ${currencyFormatter.format(selectedYearTotal)} ($selectedYearCount compras)",
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
