package com.valtara.appmercado.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * Draws one product report row of a lazy list, with tap, double-tap and long-press actions that
 * write into the shared states.
 */
internal class ReportItemContent(
    private val items: List<ProductReport>,
    private val accentBlue: Color,
    private val selectedProductForHistory: MutableState<String?>,
    private val productToUnify: MutableState<ProductReport?>,
    private val productForPurchasesModal: MutableState<ProductReport?>,
    private val cardDarkVariant: Color,
    private val formatter: NumberFormat,
    private val accentCoral: Color,
    private val textPrimary: Color,
    private val textSecondary: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; the list must give indices of this same items list.
        val report = items[index]
        // Selection is matched by name, so every row sharing the selected name is highlighted.
        val isSelected = report.name == selectedProductForHistory.value
        val emoji = getProductEmoji(report.name)

        // The selected row shrinks to 99% of its size and eases back when it is deselected.
        val scale by animateFloatAsState(
            targetValue = if (isSelected) 0.99f else 1f,
            label = "prodScale"
        )

        // Long press unifies, double tap opens the purchases, tap shows the history.
        val onLongClick = remember(report) { ProductUnifyAction(report, productToUnify) }
        // Each action is keyed on report only, so a new object is built only when the row's report
        // changes.
        val onDoubleClick = remember(report) {
            ProductPurchasesAction(
                report,
                selectedProductForHistory,
                productForPurchasesModal
            )
        }
        val onClick = remember(report) { ProductHistoryAction(report, selectedProductForHistory) }

        // The scale comes before the clip so the rounded clip and touch area shrink with the row.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .scale(scale)
                .clip(RoundedCornerShape(14.dp))
                .combinedClickable(
                    onLongClick = onLongClick,
                    onDoubleClick = onDoubleClick,
                    onClick = onClick
                ),
            shape = RoundedCornerShape(14.dp),
            highlighted = isSelected,
            highlightColor = accentBlue,
            elevation = 0.dp,
            contentPadding = PaddingValues(10.dp)
        ) {
            ReportCardContent(
                emoji = emoji,
                cardDarkVariant = cardDarkVariant,
                accentCoral = accentCoral,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                report = report,
                formatter = formatter
            )
        }
    }
}
