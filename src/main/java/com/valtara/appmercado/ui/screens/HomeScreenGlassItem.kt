/*
 * Shows the home list's empty-purchases state inside a full-width rounded glass card, as one item
 * of a lazy list.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface

@Composable
internal fun LazyItemScope.HomeScreenGlassItem(
    palette: GlassPalette,
    isFilteringOrSearching: Boolean
) {
    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        shape = RoundedCornerShape(20.dp),
        contentPadding = PaddingValues(24.dp)
    ) {
        // isFilteringOrSearching is not read here; it is only passed on to HomeEmptyPurchasesState
        // together with the palette.
        HomeEmptyPurchasesState(palette, isFilteringOrSearching)
    }
}
