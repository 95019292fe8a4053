/*
 * Lays out the body of a spending report card inside a Box: a two-line header, the current month's
 * total formatted by the supplied NumberFormat, and either a month-over-month badge or a fallback
 * note. The outer Column fills the box with SpaceBetween, so the header sits at the top, the badge
 * or note at the bottom, and the value in between. Only prevMonthTotal arrives as State, so
 * reading its value here recomposes this content when it changes; diffMoM and the totals come from
 * the caller.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat

@Composable
fun BoxScope.ReportsScreenBoxContent(
    formatter: NumberFormat,
    currentMonthTotal: Double,
    textPrimary: Color,
    diffMoM: Double,
    accentGreen: Color,
    textSecondary: Color,
    prevMonthTotal: State<Double>,
    accentCoral: Color,
    prevMonthName: String
) {
    // ── BLOCO 1: Alinhamento Horizontal Absoluto ──
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start // Alinhamento para todo o corpo
    ) {
        // BLOCO 2: Cabeçalho
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Gasto Total", color = textSecondary,
                fontSize = 10.sp, fontWeight = FontWeight.Medium
            )
            Text(
                "Mês Atual", color = textPrimary,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold
            )
        }

        // BLOCO 3: Valor
        Text(
            text = formatter.format(currentMonthTotal),
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // BLOCO 4: Badge + Mês anterior
        if (prevMonthTotal.value > 0) {
            // Vermelho quando o gasto subiu em relação ao mês anterior, verde quando caiu
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = if (diffMoM > 0) Color(0xFFEF4444).copy(alpha = 0.2f)
                else accentGreen.copy(alpha = 0.2f)
            ) {
                // The badge tint depends only on the sign of diffMoM: 12.5 gives the red tint,
                // while 0 or -3 give the green one, both at 20% alpha.
                ReportsSurfaceContent(
                    diffMoM = diffMoM,
                    accentCoral = accentCoral,
                    accentGreen = accentGreen,
                    prevMonthName = prevMonthName
                )
            }
        } else {
            // Reached when prevMonthTotal.value is 0 or below, so no badge is drawn and diffMoM
            // goes unused.
            Text(
                "Sem mês ant.", color = textSecondary,
                fontSize = 9.sp
            )
        }
    }
}
