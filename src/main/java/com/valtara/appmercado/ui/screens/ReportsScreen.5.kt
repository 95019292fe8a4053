package com.valtara.appmercado.ui.screens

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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.ui.components.glassPalette
import kotlinx.coroutines.delay

@Composable
fun ModernCategoryDonut(
    categories: List<CategorySum>,
    modifier: Modifier = Modifier
) {
    if (categories.isEmpty()) return

    val totalAmount = categories.sumOf { it.totalSpent }
    var startAnimation by remember { mutableStateOf(false) }
    val centerTextArgb = glassPalette().textPrimary.toArgb()

    // Ejecutar la animación en el lienzo al montar u actualizar la vista
    LaunchedEffect(categories) {
        // Dropping the target to 0 before raising it again makes the sweep replay whenever the
        // list changes; otherwise the target would stay at 1 and nothing would move.
        startAnimation = false
        delay(80)
        startAnimation = true
    }

    val animatedProgress by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 900)
    )

    // Paleta de colores de 7 segmentos
    val chartColors = listOf(
        Color(0xFF38BDF8), // Azul cielo
        Color(0xFFFB923C), // Naranja
        Color(0xFFA855F7), // Morado
        Color(0xFF4ADE80), // Verde
        Color(0xFFF43F5E), // Rosa
        Color(0xFFFACC15), // Amarillo
        Color(0xFF64748B)  // Gris pizarra
    )

    Canvas(
        modifier = modifier.padding(6.dp)
    ) {
        // Dibujar el arco segmentado continuo (sin anillo de fondo)
        val canvasStrokeWidth = 24.dp.toPx()
        // The stroke is centred on the path, so half its width is taken off each side to keep it
        // inside the canvas, e.g. 200 px minus a 24 px stroke gives radius 88.
        val radius = (size.minDimension - canvasStrokeWidth) / 2f
        val centerPoint = Offset(size.width / 2f, size.height / 2f)

        var currentAngle = -90f // Empezamos apuntando hacia arriba (12 en punto)

        categories.forEachIndexed { index, catSum ->
            val sliceAngle = (catSum.totalSpent / totalAmount * 360f).toFloat() * animatedProgress
            // Colours repeat after seven categories.
            val arcColor = chartColors[index % chartColors.size]

            drawArc(
                color = arcColor,
                startAngle = currentAngle,
                sweepAngle = sliceAngle,
                useCenter = false,
                topLeft = Offset(
                    centerPoint.x - radius,
                    centerPoint.y - radius
                ),
                size = Size(
                    width = radius * 2,
                    height = radius * 2
                ),
                style = Stroke(
                    width = canvasStrokeWidth,
                    cap = StrokeCap.Butt // Cortes limpios entre arcos
                )
            )

            // Slices are drawn end to end, so at full progress they close the ring back at -90°.
            currentAngle += sliceAngle
        }

        // Porcentaje de la categoría dominante al centro, casi al final de la animación
        val dominantCat = categories.maxByOrNull { it.totalSpent }
        if (dominantCat != null && animatedProgress > 0.8f) {
            // toInt truncates, so 66.7% shows as 66%.
            val percentageText = "${(dominantCat.totalSpent / totalAmount * 100).toInt()}%"
            val textPaint = android.graphics.Paint().apply {
                color = centerTextArgb
                textSize = 18.dp.toPx()
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                textAlign = android.graphics.Paint.Align.CENTER
            }
            // The y value is the text baseline, so it is pushed down to sit near the centre.
            drawContext.canvas.nativeCanvas.drawText(
                percentageText,
                centerPoint.x,
                centerPoint.y + (6.dp.toPx()),
                textPaint
            )
        }
    }
}
