/*
 * Draws two animated Canvas charts for report screens: a doughnut of spending per category and a
 * line of unit prices over time. Both restart a 0-to-1 progress animation whenever their data list
 * changes, by resetting a flag in a LaunchedEffect keyed on the data and animating a float toward
 * that flag over one second. The doughnut scales every slice's sweep by that progress, and the
 * line chart reveals its points from left to right. Labels go through the native canvas with
 * android Paint in the theme's onSurface color. Both return without drawing when given an empty
 * list.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.data.local.entity.PriceHistory
import kotlinx.coroutines.delay

@Composable
fun DoughnutChart(
    data: List<CategorySum>,
    modifier: Modifier = Modifier
) {
    if (data.isEmpty()) return

    val total = data.sumOf { it.totalSpent }
    var triggerAnimation by remember { mutableStateOf(false) }
    
    // Keyed on data, so a new list cancels the previous run and drops the target to 0, then raises
    // it to 1 after 100 ms; the delay gives the target of 0 a moment to take effect before it
    // returns to 1, so the sweep plays again.
    androidx.compose.runtime.LaunchedEffect(data) {
        triggerAnimation = false
        delay(100)
        triggerAnimation = true
    }

    // Moves from its current value toward 0 or 1, whichever the flag selects, over 1000 ms.
    val animatedProgress by animateFloatAsState(
        targetValue = if (triggerAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 1000)
    )

    // Eight colors reused by index modulo size, so a ninth category gets the first color again.
    val colors = listOf(
        Color(0xFF00C853), Color(0xFF2962FF), Color(0xFFFF6D00), 
        Color(0xFFAA00FF), Color(0xFFFFD600), Color(0xFF00B8D4), 
        Color(0xFFFF1744), Color(0xFF607D8B)
    )
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface

    Canvas(modifier = modifier.padding(16.dp)) {
        val strokeWidth = 40.dp.toPx()
        // Subtracting the stroke keeps the ring, which is centred on the arc, inside the smaller
        // side: a 300px side with a 100px stroke gives radius 100 and an outer edge at 150.
        val radius = (size.minDimension - strokeWidth) / 2
        val center = Offset(size.width / 2, size.height / 2)
        // -90 degrees starts the first slice at twelve o'clock, and angles grow clockwise.
        var startAngle = -90f

        // Each sweep is the category's share of 360 degrees times progress: 25 of 100 spent gives
        // 90 degrees when complete and 45 halfway through.
        data.forEachIndexed { index, categorySum ->
            val sweepAngle = (categorySum.totalSpent / total * 360f).toFloat() * animatedProgress
            val color = colors[index % colors.size]
            drawArc(
                color = color,
                startAngle = startAngle,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Butt)
            )
            
            // Category name and percentage, only on large slices once the animation has finished
            if (sweepAngle > 15f && animatedProgress == 1f) {
                // The label sits at the slice's mid-angle on a circle 1.4 times the radius,
                // outward from the ring.
                val midAngleRad = Math.toRadians((startAngle + sweepAngle / 2).toDouble())
                val labelRadius = radius * 1.4f
                val lx = center.x + (labelRadius * Math.cos(midAngleRad)).toFloat()
                val ly = center.y + (labelRadius * Math.sin(midAngleRad)).toFloat()

                // drawText draws one line, so the percentage goes on a line of its own below the
                // name.
                val labelPaint = android.graphics.Paint().apply {
                    this.color = onSurfaceColor.toArgb()
                    textSize = 12.dp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                }
                drawContext.canvas.nativeCanvas.apply {
                    drawText(categorySum.category, lx, ly, labelPaint)
                    drawText(
                        String.format(java.util.Locale("pt", "BR"), "%.1f%%", (categorySum.totalSpent / total * 100)),
                        lx, ly + labelPaint.textSize,
                        labelPaint
                    )
                }
            }

            // Advancing by the animated sweep keeps the slices touching while they grow.
            startAngle += sweepAngle
        }
    }
}

@Composable
fun LineChart(
    data: List<PriceHistory>,
    modifier: Modifier = Modifier
) {
    if (data.isEmpty()) return

    val currencyFormat = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("pt", "BR"))
    val dateFormat = java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault())
    val lineColor = MaterialTheme.colorScheme.primary
    val onSurfaceColor = MaterialTheme.colorScheme.onSurface

    var triggerAnimation by remember { mutableStateOf(false) }
    
    androidx.compose.runtime.LaunchedEffect(data) {
        triggerAnimation = false
        delay(100)
        triggerAnimation = true
    }

    val animatedProgress by animateFloatAsState(
        targetValue = if (triggerAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 1000)
    )

    Canvas(modifier = modifier.padding(16.dp)) {
        // The top of the scale is the highest price and the bottom is 90% of the lowest, so the
        // cheapest point sits above the axis; prices 10 and 20 give a bottom of 9 and a span of
        // 11.
        val maxPrice = data.maxOfOrNull { it.unitPrice }?.toFloat() ?: 1f
        val minPrice = (data.minOfOrNull { it.unitPrice }?.toFloat() ?: 0f) * 0.9f
        // A floor of 1 avoids dividing by zero when all prices are equal.
        val ySpan = (maxPrice - minPrice).coerceAtLeast(1f)

        val canvasWidth = size.width
        // The bottom 40dp is left for the date labels drawn at size.height.
        val canvasHeight = size.height - 40.dp.toPx() // Spaces for labels
        
        // Points are spread evenly across the width; a single point uses divisor 2 but still lands
        // at x = 0.
        val xStep = canvasWidth / (if (data.size > 1) data.size - 1 else 2)
        val points = data.mapIndexed { index, item ->
            val xPos = index * xStep
            // Canvas y grows downward, so the highest price maps to 0 and the scaled bottom to
            // canvasHeight.
            val yPos = canvasHeight - ((item.unitPrice.toFloat() - minPrice) / ySpan * canvasHeight)
            
            // Draw Date Label on X-Axis
            drawContext.canvas.nativeCanvas.apply {
                // Dates are drawn while mapping, so every date shows at once, whatever the
                // progress.
                drawText(
                    dateFormat.format(java.util.Date(item.timestamp)),
                    xPos,
                    size.height,
                    android.graphics.Paint().apply {
                        color = onSurfaceColor.toArgb()
                        textSize = 10.dp.toPx()
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                )
            }

            Offset(xPos, yPos)
        }

        val path = Path()
        if (points.isNotEmpty()) {
            path.moveTo(points.first().x, points.first().y)
            // Counts fully reached points: five points at progress 0.5 give floor(2.5) = 2, so the
            // solid line reaches point 1.
            val numPoints = (points.size * animatedProgress).toInt()
            for (i in 1 until numPoints) {
                path.lineTo(points[i].x, points[i].y)
            }
            
            // Interpolate last segment for smooth growth
            val indexFloat = points.size * animatedProgress
            // For the same case, indexFloat 2.5 gives currentIndex 1 and weight 0.5, extending the
            // line halfway from point 1 to point 2; at full progress currentIndex equals size - 1
            // and this step is skipped.
            val currentIndex = indexFloat.toInt() - 1
            if (currentIndex < points.size - 1 && currentIndex >= 0) {
                val start = points[currentIndex]
                val end = points[currentIndex + 1]
                val weight = indexFloat - currentIndex - 1
                path.lineTo(
                    start.x + (end.x - start.x) * weight,
                    start.y + (end.y - start.y) * weight
                )
            }

            // Dots drawn after the path sit on top of it; floor(size × progress) + 1 of them are
            // shown, so three of five at 0.5, one ahead of the line's end.
            drawPath(
                path = path,
                color = lineColor,
                style = Stroke(width = 3.dp.toPx())
            )

            // Draw points and labels with animation
            points.take((points.size * animatedProgress).toInt() + 1).forEachIndexed { index, center ->
                drawCircle(
                    color = lineColor,
                    radius = 5.dp.toPx(),
                    center = center
                )
                
                // Value Label
                drawContext.canvas.nativeCanvas.apply {
                    // data[index] matches each dot because points keep the order of data; the
                    // price is written 15dp above the dot in Brazilian currency format.
                    drawText(
                        currencyFormat.format(data[index].unitPrice),
                        center.x,
                        center.y - 15.dp.toPx(),
                        android.graphics.Paint().apply {
                            color = onSurfaceColor.toArgb()
                            textSize = 12.dp.toPx()
                            textAlign = android.graphics.Paint.Align.CENTER
                            typeface = android.graphics.Typeface.DEFAULT_BOLD
                        }
                    )
                }
            }
        }
    }
}
