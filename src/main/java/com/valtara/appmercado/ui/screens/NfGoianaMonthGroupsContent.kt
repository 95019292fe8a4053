/*
 * Adds one lazy-list row per month key of grouped. Each row is rendered by MonthItemsContent,
 * which receives the whole map, the shared month selection, the formatter and the palette.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

internal class NfGoianaMonthGroupsContent(
    private val grouped: Map<String, List<NfGoianaNote>>,
    private val selectedMonths: SnapshotStateList<String>,
    private val currencyFormatter: NumberFormat,
    private val palette: GlassPalette,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        // Row order follows the map's key iteration order, and an empty map adds no rows.
        val items = grouped.keys.toList()
        // Every month row shares the same (null) content type
        val monthContentType: (String) -> Any? = { null }
        // Because no key is given, rows are identified by their position.
        lazyListScope.items(
            count = items.size,
            key = null,
            contentType = { index -> monthContentType(items[index]) },
            itemContent = { index ->
                MonthItemsContent(items[index], grouped, selectedMonths, currencyFormatter, palette)
            }
        )
    }
}
