package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.glassPalette
import java.text.NumberFormat
import java.util.Locale

// Donut chart of the reports screen: the ring of category arcs, the centre summary,
// the list of categories with their totals and the hint row below them.
// One tap highlights a category, a double tap opens its items.
@Composable
fun CategoryDonutChart(
    categories: List<CategoryDetailData>,
    formatter: NumberFormat,
    onCategoryClick: (CategoryDetailData) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = glassPalette()
    // This uses plain remember, not rememberSaveable, so the highlight is kept across
    // recompositions but lost when the composition is recreated.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    // The selection is stored as a position, not a category, so it points at whatever sits at that
    // index after the list changes. getOrNull turns an index past the end into no selection
    // instead of throwing.
    val selected = selectedIndex.value?.let { i -> categories.getOrNull(i) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Left: Donut ring ──────────────────────────────────
            Box(
                modifier = Modifier
                    .size(136.dp)
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                // The 4dp padding around this canvas leaves room for the thicker selected stroke:
                // 22dp × 1.3 = 28.6dp reaches 3.3dp beyond each edge of the canvas.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val strokeWidth = 22.dp.toPx()
                    // Subtracting the stroke width keeps the normal stroke, which is centred on
                    // the radius, inside the canvas.
                    val radius = (size.minDimension - strokeWidth) / 2f
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val topLeft = Offset(cx - radius, cy - radius)
                    val arcSize = Size(radius * 2f, radius * 2f)

                    // Each category is followed by a 2.5° gap, and the gaps come out of the 360°
                    // before the shares are spread. For 4 categories that is 10° of gaps and 350°
                    // of arcs. A single category gets no gap, so it draws a closed ring.
                    val gapDeg = if (categories.size > 1) 2.5f else 0f
                    val totalGap = gapDeg * categories.size
                    val availableDeg = 360f - totalGap

                    // drawArc measures 0° at three o'clock and sweeps clockwise, so -90° starts
                    // the first arc at twelve o'clock.
                    var startAngle = -90f
                    categories.forEachIndexed { idx, cat ->
                        val sweep = (cat.percentage.toFloat() / 100f * availableDeg).coerceAtLeast(3f)
                        val isSel = selectedIndex.value == idx
                        // While a category is selected, every other arc is faded to 35% alpha.
                        val alpha = if (selectedIndex.value != null && !isSel) 0.35f else 1f
                        val baseStroke = if (isSel) strokeWidth * 1.3f else strokeWidth
                        drawArc(
                            color = cat.color.copy(alpha = alpha),
                            startAngle = startAngle,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = baseStroke, cap = StrokeCap.Round)
                        )
                        // The next arc starts after this arc's sweep plus one gap.
                        startAngle += sweep + gapDeg
                    }
                }

                // In the centre, a single tap only clears an existing selection. A double tap
                // opens the selected category, and does nothing when none is selected.
                Column(
                    modifier = Modifier
                        .clip(CircleShape)
                        .combinedClickable(
                            onDoubleClick = { selected?.let(onCategoryClick) },
                            onClick = { if (selected != null) selectedIndex.value = null }
                        )
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (selected != null) {
                        Text(selected.emoji, fontSize = 20.sp)
                        // The pt-BR locale gives a comma as the decimal separator, so 12.34 shows
                        // as "12,3%".
                        Text(
                            String.format(Locale("pt", "BR"), "%.1f%%", selected.percentage),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.textPrimary
                        )
                        Text(
                            formatter.format(selected.totalSpent),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = selected.color,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // With nothing selected, the centre shows the sum of all category totals.
                        // An empty list shows 0 categories and a formatted zero.
                        val total = categories.fold(0.0) { acc, c -> acc + c.totalSpent }
                        Text("🛒", fontSize = 18.sp)
                        Text(
                            "${categories.size} categ.",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.textPrimary
                        )
                        Text(
                            formatter.format(total),
                            fontSize = 9.sp,
                            color = palette.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // ── Right: Legend ─────────────────────────────────────
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                categories.forEachIndexed { idx, cat ->
                    val isSelected = selectedIndex.value == idx
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .combinedClickable(
                                onDoubleClick = { selectedIndex.value = idx; onCategoryClick(cat) },
                                onClick = {
                                    selectedIndex.value = if (selectedIndex.value == idx) null else idx
                                }
                            ),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) cat.color.copy(alpha = 0.22f) else Color.Transparent
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(cat.color)
                                )
                                Text(
                                    "${cat.emoji} ${cat.category}",
                                    fontSize = 11.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                    color = if (isSelected) cat.color else palette.textPrimary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The legend rounds to whole percent, while the centre shows one
                                // decimal.
                                Text(
                                    String.format(Locale("pt", "BR"), "%.0f%%", cat.percentage),
                                    fontSize = 9.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isSelected) cat.color else palette.textSecondary
                                )
                                Text(
                                    formatter.format(cat.totalSpent),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = palette.textSecondary
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "💡 1 toque: destaca • 2 toques: lista itens",
                fontSize = 8.5.sp,
                color = palette.textSecondary
            )
            // This link gives a one-tap way into the selected category's items, alongside the
            // double tap.
            if (selected != null) {
                Surface(
                    modifier = Modifier.clickable { onCategoryClick(selected) },
                    shape = RoundedCornerShape(6.dp),
                    color = selected.color.copy(alpha = 0.18f)
                ) {
                    Text(
                        "Ver itens de ${selected.category} ➔",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = selected.color,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
