package com.valtara.appmercado.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.glassPalette
import kotlinx.coroutines.delay

@Composable
fun MonthlyEvolutionBarLineChart(
    data: List<MonthlyData>,
    onMonthClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early also avoids dividing by data.size when the list is empty.
    if (data.isEmpty()) return

    var triggerAnim by remember { mutableStateOf(false) }
    val palette = glassPalette()
    val tColor = palette.textPrimary.toArgb()
    val sTColor = palette.textSecondary.toArgb()
    val surface = palette.backgroundBase

    // Reinicia la animación de las barras cada vez que cambian los datos
    LaunchedEffect(data) {
        // Resetting to false and waiting a little first lets the change to 0 be observed, so the
        // bars grow again from zero and not from their last height.
        triggerAnim = false
        delay(60)
        triggerAnim = true
    }

    val animProgress by animateFloatAsState(
        targetValue = if (triggerAnim) 1f else 0f,
        animationSpec = tween(750)
    )

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 2.dp)
        ) {
            // The floor of 10 keeps small totals from filling the full height. With totals [2, 4]
            // the scale is 10, so the bar for 4 takes 40% of drawableH.
            val maxTotal = (data.maxOfOrNull { it.total }?.toFloat() ?: 10f).coerceAtLeast(10f)

            val pxPadding = 8.dp.toPx()
            val pxTopPadding = 8.dp.toPx()
            val pxBottomPadding = 16.dp.toPx()

            // The floor of 1 keeps sizes positive when the canvas is smaller than its paddings.
            val drawableW = (size.width - (pxPadding * 2)).coerceAtLeast(1f)
            val drawableH = (size.height - pxTopPadding - pxBottomPadding).coerceAtLeast(1f)

            val slotWidth = drawableW / data.size
            // For example, 300dp across 12 months gives 0.45 × 23.3dp ≈ 10.5dp, which is clamped
            // to 10dp.
            val barW = (slotWidth * 0.45f).coerceIn(4.dp.toPx(), 10.dp.toPx())

            val linePoints = mutableListOf<Offset>()

            data.forEachIndexed { index, item ->
                val xCenter = pxPadding + (index * slotWidth) + (slotWidth / 2f)

                // Los meses sin ventas muestran una barra mínima
                val barH = if (item.total > 0) {
                    (item.total.toFloat() / maxTotal * drawableH * animProgress).coerceAtLeast(3.dp.toPx())
                } else {
                    2.dp.toPx()
                }

                val yPosition = pxTopPadding + (drawableH - barH)

                val chartColor = if (item.isSelected) {
                    palette.accentBlue
                } else if (item.total > 0) {
                    palette.accentBlue.copy(alpha = 0.4f)
                } else {
                    palette.textSecondary.copy(alpha = 0.22f)
                }

                drawRoundRect(
                    color = chartColor,
                    topLeft = Offset(xCenter - barW / 2f, yPosition),
                    size = Size(barW, barH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.5f.dp.toPx(), 2.5f.dp.toPx())
                )

                // Months without sales put the line on the baseline, not on top of their 2dp stub.
                linePoints.add(Offset(xCenter, if (item.total > 0) yPosition else pxTopPadding + drawableH))

                drawContext.canvas.nativeCanvas.apply {
                    val paint = android.graphics.Paint().apply {
                        color = if (item.isSelected) tColor else sTColor
                        textSize = 7.5f.dp.toPx()
                        typeface = if (item.isSelected) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                    // Labels are drawn in the bottom padding, with the baseline 2dp above the
                    // edge.
                    drawText(item.monthLabel, xCenter, size.height - 2.dp.toPx(), paint)
                }
            }

            // Línea curva que une la parte superior de las barras
            if (linePoints.size > 1) {
                val vectorPath = Path()
                vectorPath.moveTo(linePoints.first().x, linePoints.first().y)

                for (i in 1 until linePoints.size) {
                    val p1 = linePoints[i - 1]
                    val p2 = linePoints[i]
                    val cx = (p1.x + p2.x) / 2f
                    // Both control points sit at the horizontal midpoint and share the y of their
                    // endpoint. This gives a flat tangent at every point, so each segment's y
                    // stays between p1.y and p2.y with no overshoot.
                    vectorPath.cubicTo(cx, p1.y, cx, p2.y, p2.x, p2.y)
                }

                drawPath(
                    path = vectorPath,
                    color = palette.accentGreen.copy(alpha = 0.9f),
                    style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round)
                )

                // Only the first selected month gets the marker.
                val activeIdx = data.indexOfFirst { it.isSelected }
                if (activeIdx != -1) {
                    // linePoints gets exactly one entry per item, so a data index is also a valid
                    // point index.
                    val selectedPt = linePoints[activeIdx]
                    drawCircle(
                        color = palette.accentBlue,
                        radius = 3.5f.dp.toPx(),
                        center = selectedPt
                    )
                    // The smaller circle in the background color turns the dot into a ring.
                    drawCircle(
                        color = surface,
                        radius = 1.6f.dp.toPx(),
                        center = selectedPt
                    )
                }
            }
        }

        // Capas invisibles que capturan el clic sobre cada mes
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            data.forEach { item ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onMonthClick(item.monthIndex) }
                )
            }
        }
    }
}
