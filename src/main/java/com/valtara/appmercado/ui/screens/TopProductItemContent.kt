/*
 * Draws one row of the top-products list. TopProductItemContent takes the product at the given
 * index from the list and wraps it in a flat, padded GlassSurface card. ProductSummaryContent then
 * lays out that product's name on the left and its formatted total on the right. The caller
 * supplies the text colors and the NumberFormat, so this code chooses neither.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat

/**
 * Being an extension on LazyItemScope, this can only be called inside a lazy list item. The index
 * must be within the bounds of items, or items[index] throws.
 */
@Composable
internal fun LazyItemScope.TopProductItemContent(
    items: List<CategoryProductSummary>,
    formatter: NumberFormat,
    textPrimary: Color,
    textSecondary: Color,
    index: Int
) {
    val product = items[index]
    // Elevation is zero, so the card casts no shadow, and the card spans the full row width.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = 0.dp,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) {
        ProductSummaryContent(
            formatter = formatter,
            product = product,
            textPrimary = textPrimary,
            textSecondary = textSecondary
        )
    }
}

/** A category's product: its name and what it cost in the month. */
@Composable
internal fun ProductSummaryContent(
    formatter: NumberFormat,
    product: CategoryProductSummary,
    textPrimary: Color,
    textSecondary: Color
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the name all the width the price leaves free. A long name is then cut
        // to one line with an ellipsis instead of pushing the price out of the row.
        Text(
            product.name,
            color = textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The price keeps its natural width, and its text is whatever the passed formatter
        // produces.
        Text(formatter.format(product.totalSpent), color = textSecondary)
    }
}
