/*
 * Draws a daily chart with one rounded bar per DailyData entry, each centred in its own
 * fixed-width slot, the day number along the bottom and a value label over days with purchases.
 * The top of each bar is stored in a points list that matches data index for index. Points for
 * days with a positive total are joined by a smoothed green curve with dots, and the selected day
 * gets a ring. Heights scale with animatedProgress, so the chart is redrawn as that State
 * animates; Compose colours come from GlassPalette and the native text paints use the ARGB ints.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import java.util.Locale

/** Desenha barras diárias + linha suave conectando dias com compras. */
internal class DailyEvolutionDrawer(
    private val data: List<DailyData>,
    private val slotWidth: Dp,
    private val palette: GlassPalette,
    private val dotInnerColor: Color,
    private val animatedProgress: State<Float>,
    private val primaryTextArgb: Int,
    private val blueArgb: Int,
    private val amberArgb: Int,
    private val secondaryTextArgb: Int
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope): Unit = with(drawScope) {
        // The scale is floored at 10, so an empty list or all-zero totals never divide by zero;
        // with a largest total of 4, a day of 4 fills only 40% of the bar area.
        val maxValue = ((data.maxOfOrNull { it.total }?.toFloat() ?: 0f)).coerceAtLeast(10f)
        val slotPx = slotWidth.toPx()

        val baselineTopPad = 16.dp.toPx()
        val labelPad = 22.dp.toPx()
        // The top 16 dp leaves room for value labels and the bottom 22 dp for day numbers;
        // coercing to 1 px keeps heights positive on a very short canvas.
        val barAreaH = (drawScope.size.height - baselineTopPad - labelPad).coerceAtLeast(1f)
        val barWidth = 14.dp.toPx()

        val points = mutableListOf<Offset>()

        data.forEachIndexed { idx, dayData ->
            val cx = idx * slotPx + slotPx / 2f
            val hasData = dayData.total > 0.0

            // A total of 50 with a scale of 200, a 300 px area and full progress gives a 75 px
            // bar; the 6 dp floor keeps tiny totals visible, and empty days get a 2 dp stub.
            val rawH = if (hasData) {
                (dayData.total.toFloat() / maxValue * barAreaH * animatedProgress.value)
                    .coerceAtLeast(6.dp.toPx())
            } else {
                2.dp.toPx()
            }
            // Bars grow upward from a shared baseline at baselineTopPad + barAreaH.
            val visibleTop = baselineTopPad + (barAreaH - rawH)

            // Selection wins over today, and today wins over having data.
            val barColor = when {
                dayData.isSelected -> palette.accentBlue
                dayData.isToday -> palette.accentAmber
                hasData -> palette.accentBlue.copy(alpha = 0.55f)
                else -> palette.textSecondary.copy(alpha = 0.22f)
            }

            drawScope.drawRoundRect(
                color = barColor,
                topLeft = Offset(cx - barWidth / 2f, visibleTop),
                size = Size(barWidth, rawH),
                cornerRadius = CornerRadius(3.5.dp.toPx(), 3.5.dp.toPx())
            )

            // A point is added for every day, so indexes stay aligned with data; empty days sit on
            // the baseline.
            points.add(Offset(cx, if (hasData) visibleTop else baselineTopPad + barAreaH))

            // Value labels appear only once the animation passes 70%.
            if (hasData && animatedProgress.value > 0.7f) {
                drawScope.drawContext.canvas.nativeCanvas.also { canvas ->
                    val paint = android.graphics.Paint().apply {
                        color = if (dayData.isSelected) primaryTextArgb else blueArgb
                        textSize = 8.5.dp.toPx()
                        typeface = android.graphics.Typeface.DEFAULT_BOLD
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                    // The pt-BR locale gives a decimal comma, so 2340 prints "2,3k" and 87.4
                    // prints "87".
                    val s = if (dayData.total >= 1000)
                        String.format(Locale("pt", "BR"), "%.1fk", dayData.total / 1000.0)
                    else
                        String.format(Locale("pt", "BR"), "%.0f", dayData.total)
                    canvas.drawText(s, cx, visibleTop - 4.dp.toPx(), paint)
                }
            }

            drawScope.drawContext.canvas.nativeCanvas.also { canvas ->
                val paint = android.graphics.Paint().apply {
                    color = when {
                        dayData.isSelected -> primaryTextArgb
                        dayData.isToday -> amberArgb
                        !hasData -> secondaryTextArgb
                        else -> primaryTextArgb
                    }
                    textSize = (if (dayData.isSelected || dayData.isToday) 11.5f else 10.5f).dp.toPx()
                    typeface = if (dayData.isSelected || dayData.isToday || hasData)
                        android.graphics.Typeface.DEFAULT_BOLD
                    else
                        android.graphics.Typeface.DEFAULT
                    textAlign = android.graphics.Paint.Align.CENTER
                }
                canvas.drawText(dayData.day.toString(), cx, drawScope.size.height - 4.dp.toPx(), paint)
            }
        }

        // This filter relies on points and data sharing indexes.
        val dataPoints = points.filterIndexed { idx, _ -> data[idx].total > 0.0 }
        if (dataPoints.size > 1) {
            val linePath = Path().apply {
                moveTo(dataPoints.first().x, dataPoints.first().y)
                for (i in 1 until dataPoints.size) {
                    val prev = dataPoints[i - 1]
                    val curr = dataPoints[i]
                    // Both control points sit at the horizontal midpoint, so the curve leaves and
                    // enters each point flat.
                    val cpx = (prev.x + curr.x) / 2f
                    cubicTo(cpx, prev.y, cpx, curr.y, curr.x, curr.y)
                }
            }
            drawScope.drawPath(
                path = linePath,
                color = palette.accentGreen.copy(alpha = 0.85f),
                style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
            )
            dataPoints.forEach { pt ->
                drawScope.drawCircle(palette.accentGreen, radius = 3.dp.toPx(), center = pt)
            }
        }

        // The ring is drawn last so it sits above the curve and dots; a selected empty day is
        // marked on the baseline.
        val selectedIdx = data.indexOfFirst { it.isSelected }
        if (selectedIdx != -1) {
            val c = points[selectedIdx]
            drawScope.drawCircle(palette.accentBlue, radius = 5.dp.toPx(), center = c)
            drawScope.drawCircle(dotInnerColor, radius = 2.5.dp.toPx(), center = c)
        }
    }
}
