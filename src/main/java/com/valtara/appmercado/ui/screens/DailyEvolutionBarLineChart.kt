/*
 * Draws a horizontally scrollable chart with one slot per entry of data. Each slot holds a
 * gradient bar scaled from total, a ringed dot scaled from ventaHasta and two day labels, and a
 * dashed amber curve joins the dots. Bars and dots share one vertical scale, so both series can be
 * read against each other. A visibility flag drives an animated height factor that multiplies
 * every bar and dot height. The slot width is computed once from the available width, and the
 * scroll effect, the Canvas and a row of clickable boxes all reuse it, so a tap on slot i reports
 * the day of data[i].
 */
package com.valtara.appmercado.ui.screens

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.glassPalette
import kotlinx.coroutines.delay

/**
 * Gráfico combinado de Evolución Diaria: Barras para Ventas Diarias vs. Línea punteada para Saldo Acumulado.
 *
 * @param data       Lista de [DailyData] a dibujar.
 * @param initialCenterDay El número de día al que se centrará automáticamente (o null para el final).
 * @param onDayClick Callback que devuelve el día pulsado.
 */
@Composable
fun DailyEvolutionBarLineChart(
    data: List<DailyData>,
    initialCenterDay: Int?,
    onDayClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // With an empty list the function returns before any state, effect or layout is created.
    if (data.isEmpty()) return

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    val palette = glassPalette()
    // Colours are turned into ARGB ints because bars, dots and labels are drawn with the Android
    // native canvas, whose Paint takes int colours.
    val textPrimaryArgb    = palette.textPrimary.toArgb()
    val textSecondaryArgb  = palette.textSecondary.toArgb()
    val accentBlueArgb     = palette.accentBlue.toArgb()
    val accentAmberArgb    = palette.accentAmber.toArgb()
    val backgroundBaseColor = palette.backgroundBase

    var visible by remember { mutableStateOf(false) }
    // Each new data list resets visible to false and sets it back to true after 60 ms, so the
    // height factor replays its 0-to-1 animation over 750 ms.
    LaunchedEffect(data) {
        visible = false
        delay(60)
        visible = true
    }
    val expandHeight = animateFloatAsState(
        targetValue  = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 750)
    )

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The slot is about a tenth of the viewport, with a 38dp floor. For example, 400dp gives
        // about 42.1dp, while 300dp gives 31.6dp, so 38dp is used instead.
        val targetBarWidth = (maxWidth / 9.5f).coerceAtLeast(38.dp)
        val totalChartWidth = targetBarWidth * data.size
        // Centra el día inicial en pantalla, o desplaza hasta el final si no hay uno
        LaunchedEffect(data.size, initialCenterDay, maxWidth) {
            if (initialCenterDay != null) {
                val targetIndex = data.indexOfFirst { it.day == initialCenterDay }
                with(density) {
                    // A day that is not found in data falls back to scrolling to the end, the same
                    // as a null day.
                    if (targetIndex != -1) {
                        val widthPx = targetBarWidth.roundToPx()
                        // For example, with 40px slots and index 5, the slot centre is 5*40+20 =
                        // 220. On a 360px screen the scroll is 220-180 = 40. The result is clamped
                        // to 0..maxValue, so slots near either edge cannot ask for an out-of-range
                        // scroll.
                        val xPosition = targetIndex * widthPx + (widthPx / 2)
                        val screenWidthPx = maxWidth.roundToPx()
                        val maxScrollValue = scrollState.maxValue
                        val targetScroll = (xPosition - (screenWidthPx / 2)).coerceIn(0, maxScrollValue)
                        scrollState.scrollTo(targetScroll)
                    } else scrollState.scrollTo(scrollState.maxValue)
                }
            } else scrollState.scrollTo(scrollState.maxValue)
        }
        // The inner Box is exactly totalChartWidth wide, so the Canvas and the click row span
        // every slot and scroll together.
        Box(Modifier.fillMaxSize().horizontalScroll(scrollState).width(totalChartWidth)) {
            Canvas(modifier = Modifier.fillMaxSize().padding(vertical = 2.dp)) {
                val height = size.height
                // In dp, as the labels are: room for the value labels 12dp above the bars and
                // the day and date labels 24dp and 42dp below the baseline.
                val topPadding = 26.dp.toPx()
                val bottomPadding = 48.dp.toPx()
                // startY, the bar baseline, sits at the bottom of this band.
                val chartHeight = height - topPadding - bottomPadding
                val gap = 10.dp.toPx()
                val slotWidth = targetBarWidth.toPx()
                // Each bar is centred in its slot with half the gap on each side. For example, a
                // 40px slot at density 1 gives a 30px bar. The floor of 1px keeps the bar drawable
                // when slots are narrow.
                val barWidth = (slotWidth - gap).coerceAtLeast(1f)
                val maxVenta = data.maxOfOrNull { it.total } ?: 1f
                val maxHoy = data.maxOfOrNull { it.ventaHasta } ?: 1f
                // Both series divide by this one maximum. For example, totals up to 500 and
                // ventaHasta values up to 2000 give 2000, so a 500 total fills a quarter of the
                // chart height. The floor of 1 keeps the divisor positive when every value is zero
                // or less.
                val safeMax = maxOf(maxVenta, maxHoy, 1f)
                val barGradColors = intArrayOf(palette.accentBlue.toArgb(), Color.Transparent.toArgb())
                // Multiplying by the animated factor makes all bars and dots grow together from
                // the baseline.
                val chartAreaHeight = chartHeight * expandHeight.value
                val startY = topPadding + chartHeight
                val singleLinePoints = mutableListOf<Offset>()
                data.forEachIndexed { index, item ->
                    val centerX = index * slotWidth + (slotWidth / 2f)
                    val barH = (item.total / safeMax) * chartAreaHeight
                    // Canvas y grows downward, so the bar top is the baseline minus the bar
                    // height.
                    val yTop = startY - barH.toFloat()
                    drawContext.canvas.nativeCanvas.drawRoundRect(
                        centerX - barWidth / 2f, yTop, centerX + barWidth / 2f, startY, 8.dp.toPx(), 8.dp.toPx(),
                        Paint().apply {
                            isAntiAlias = true
                            // The gradient runs from each bar's own top to the baseline, so every
                            // bar fades fully whatever its height.
                            shader = LinearGradient(0f, yTop, 0f, startY, barGradColors, null, Shader.TileMode.CLAMP)
                        }
                    )
                    // The value label sits 12dp above the bar top, inside the space reserved by
                    // topPadding.
                    drawContext.canvas.nativeCanvas.drawText(item.total.abreviarDinero(), centerX, yTop - 12.dp.toPx(), Paint().apply { isAntiAlias = true; textSize = 10.sp.toPx(); textAlign = Paint.Align.CENTER; color = textPrimaryArgb })
                    val lineMapY = startY - ((item.ventaHasta / safeMax) * chartAreaHeight).toFloat()
                    singleLinePoints.add(Offset(centerX, lineMapY))
                    // The dot is drawn as a ring: a 4.5dp accent disc, then a 2dp disc in the
                    // background colour over its centre.
                    drawContext.canvas.nativeCanvas.drawCircle(centerX, lineMapY, 4.5.dp.toPx(), Paint().apply { isAntiAlias = true; color = accentBlueArgb; style = Paint.Style.FILL })
                    drawContext.canvas.nativeCanvas.drawCircle(centerX, lineMapY, 2.dp.toPx(), Paint().apply { isAntiAlias = true; color = backgroundBaseColor.toArgb(); style = Paint.Style.FILL })
                    drawContext.canvas.nativeCanvas.drawText("día ${item.day}", centerX, height - bottomPadding + 24.dp.toPx(), Paint().apply { isAntiAlias = true; textSize = 10.sp.toPx(); textAlign = Paint.Align.CENTER; color = textSecondaryArgb; isFakeBoldText = true })
                    drawContext.canvas.nativeCanvas.drawText(item.dayLabel, centerX, height - bottomPadding + 42.dp.toPx(), Paint().apply { isAntiAlias = true; textSize = 9.sp.toPx(); textAlign = Paint.Align.CENTER; color = textSecondaryArgb })
                }
                // The curve appears only past half of the animation, and only with at least two
                // points, since one point forms no segment.
                if (expandHeight.value > 0.5f && singleLinePoints.size >= 2) {
                    val singlePath = Path().apply {
                        moveTo(singleLinePoints[0].x, singleLinePoints[0].y)
                        for (i in 0 until singleLinePoints.size - 1) {
                            // Both control points share the horizontal midpoint and take the y of
                            // their own end. The curve therefore leaves and reaches each dot flat
                            // while still passing through every dot.
                            val p0 = singleLinePoints[i]; val p1 = singleLinePoints[i + 1]; val cX = p0.x + (p1.x - p0.x) / 2f
                            cubicTo(cX, p0.y, cX, p1.y, p1.x, p1.y)
                        }
                    }
                    // The dash pattern of 14 on and 8 off is in pixels, not dp.
                    drawPath(singlePath, color = Color(accentAmberArgb).copy(alpha = 0.85f), style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 8f), 0f), cap = StrokeCap.Round))
                }
            }
            // The Row is laid out after the Canvas, so it sits on top. Its boxes match the slot
            // width, which lines each hit area up with its bar, and they cover the full height,
            // labels included.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                data.forEach { dia ->
                    Box(
                        modifier = Modifier
                            .width(targetBarWidth)
                            .fillMaxHeight()
                            .clickable { onDayClick(dia.day) }
                    )
                }
            }
        }
    }
}
