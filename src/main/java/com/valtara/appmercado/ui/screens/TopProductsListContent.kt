/*
 * Adds one lazy list item for each entry in the category's topProducts. Each item is drawn by
 * TopProductItemContent with the same formatter and colors.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color
import java.text.NumberFormat

internal fun LazyListScope.TopProductsListContent(
    catDetail: CategoryDetailData,
    formatter: NumberFormat,
    textPrimary: Color,
    textSecondary: Color
) {
    val topProducts = catDetail.topProducts
    // With a null key, items are identified by their position, so reordering topProducts changes
    // rows by index rather than moving them.
    items(
        count = topProducts.size,
        key = null,
        // Every product row shares the same (null) content type
        contentType = { null },
        itemContent = { index ->
            TopProductItemContent(
                topProducts,
                formatter,
                textPrimary,
                textSecondary,
                index
            )
        }
    )
}
