package com.valtara.appmercado.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.ui.components.glassPalette
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun CompactPriceLineChart(data: List<PriceHistory>, lineColor: Color, modifier: Modifier = Modifier) {
    if (data.isEmpty()) return
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    val dateFormat = remember { SimpleDateFormat("dd/MM", Locale("pt", "BR")) }
    var animationStarted by remember { mutableStateOf(false) }
    val palette = glassPalette()
    val textPrimaryColor = palette.textPrimary.toArgb()
    val textSecondaryColor = palette.textSecondary.toArgb()
    val gridLineColor = palette.textSecondary.copy(alpha = 0.20f)
    val pointInnerColor = palette.backgroundBase

    // Resetting to false, then waiting briefly, replays the reveal from zero each time the data
    // changes.
    LaunchedEffect(data) {
        animationStarted = false
        delay(60)
        animationStarted = true
    }

    val animationProgress by animateFloatAsState(
        targetValue = if (animationStarted) 1f else 0f,
        animationSpec = tween(durationMillis = 850),
    )

    Canvas(modifier = modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
        val maxVal = data.maxOfOrNull { it.unitPrice }?.toFloat() ?: 1f
        val nominalMinVal = data.minOfOrNull { it.unitPrice }?.toFloat() ?: 0f
        // Scaling the floor to 92% of the lowest price keeps the cheapest point above the bottom
        // edge. For example, a minimum of 10.00 gives a floor of 9.20.
        val minVal = nominalMinVal * 0.92f

        val paddingHorizontal = 24.dp.toPx()
        val paddingTop = 18.dp.toPx()
        val paddingBottom = 18.dp.toPx()
        val drawWidth = (size.width - paddingHorizontal * 2).coerceAtLeast(1f)
        val drawHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)

        // A single point has index 0, so its x never uses stepX. The half width still feeds the
        // label-spacing check below.
        val stepX = if (data.size > 1) drawWidth / (data.size - 1) else drawWidth / 2

        val pointsList = mutableListOf<Offset>()
        data.forEachIndexed { index, priceHist ->
            val x = paddingHorizontal + index * stepX
            // The 0.2 floor on the range avoids dividing by zero when all prices match. For
            // example, if every price is 1.00, the floor is 0.92 and the range is 0.08, raised to
            // 0.2, so progress is 0.4.
            val progressVal = (priceHist.unitPrice.toFloat() - minVal) / (maxVal - minVal).coerceAtLeast(0.2f)
            // Canvas y grows downward, so progress is flipped. Clamping keeps every point inside
            // the plot area.
            val y = paddingTop + (drawHeight - (progressVal * drawHeight).coerceIn(0f, drawHeight))
            pointsList.add(Offset(x, y))
        }

        if (pointsList.isEmpty()) return@Canvas

        val fillPath = Path().apply {
            val firstPoint = pointsList.first()
            // The base is 4dp below the plot so the fill reaches under the lowest points.
            val baseY = size.height - paddingBottom + 4.dp.toPx()
            moveTo(firstPoint.x, baseY)
            lineTo(firstPoint.x, firstPoint.y)
            for (i in 1 until pointsList.size) {
                val p1 = pointsList[i - 1]
                val p2 = pointsList[i]
                val controlX = (p1.x + p2.x) / 2f
                // Both control points sit at the horizontal midpoint, so the curve stays between
                // the two prices vertically.
                cubicTo(controlX, p1.y, controlX, p2.y, p2.x, p2.y)
            }
            lineTo(pointsList.last().x, baseY)
            close()
        }

        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(lineColor.copy(alpha = 0.22f * animationProgress), Color.Transparent),
                startY = paddingTop,
                endY = size.height - paddingBottom,
            ),
        )

        val curvePath = Path().apply {
            moveTo(pointsList.first().x, pointsList.first().y)
            for (i in 1 until pointsList.size) {
                val p1 = pointsList[i - 1]
                val p2 = pointsList[i]
                val controlX = (p1.x + p2.x) / 2f
                cubicTo(controlX, p1.y, controlX, p2.y, p2.x, p2.y)
            }
        }

        drawPath(
            path = curvePath,
            color = lineColor,
            style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
        )

        // The +1 shows the first point at progress 0. For example, 5 points at progress 0.5 reveal
        // 3.
        val revealIndex = (pointsList.size * animationProgress).toInt() + 1
        val visibleCount = revealIndex.coerceAtMost(pointsList.size)
        // True when neighbouring points are at least 28dp apart, which leaves room for every
        // label.
        val density = stepX >= 28.dp.toPx()
        val hideDenseLabels = data.size > 8 && !density

        for (i in 0 until visibleCount) {
            val pt = pointsList[i]
            drawLine(
                color = gridLineColor,
                start = pt,
                end = androidx.compose.ui.geometry.Offset(pt.x, size.height - 12.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )

            drawCircle(color = lineColor, radius = 4.dp.toPx(), center = pt)
            drawCircle(color = pointInnerColor, radius = 2.dp.toPx(), center = pt)

            val shouldDrawText = if (!hideDenseLabels) {
                true
            } else {
                // When more than 8 points are crowded, only the first, last and even-indexed
                // points get labels.
                i == 0 || i == pointsList.size - 1 || (i % 2 == 0)
            }

            if (shouldDrawText) {
                drawContext.canvas.nativeCanvas.also { canvas ->
                    val pricePaint = Paint().apply {
                        this.color = textPrimaryColor
                        this.textSize = 9.dp.toPx()
                        this.typeface = Typeface.DEFAULT_BOLD
                        this.textAlign = Paint.Align.CENTER
                    }
                    canvas.drawText(currencyFormat.format(data[i].unitPrice), pt.x, pt.y - 6.dp.toPx(), pricePaint)

                    val datePaint = Paint().apply {
                        this.color = textSecondaryColor
                        this.textSize = 8.5f.dp.toPx()
                        this.typeface = Typeface.DEFAULT
                        this.textAlign = Paint.Align.CENTER
                    }
                    canvas.drawText(dateFormat.format(Date(data[i].timestamp)), pt.x, size.height - 1.dp.toPx(), datePaint)
                }
            }
        }
    }
}
