/*
 * Builds the home list's row of filter pills. invoke adds one pill per HomeListFilter entry to a
 * LazyListScope, choosing its colour and icon by entry. The shared MutableState is read to mark
 * the selected pill and written on click, so a tap changes the selection for every reader of that
 * state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.components.GlassFilterPill
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Implementing Function1 lets an instance stand in for a LazyListScope.() -> Unit content lambda.
 */
internal class FilterRowBuilder(
    private val palette: GlassPalette,
    private val activeFilter: MutableState<HomeListFilter>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        // Both when expressions have no else branch, so a new HomeListFilter entry won't compile
        // until it gets a colour and an icon here.
        lazyRow.items(HomeListFilter.entries.toList()) { filter ->
            GlassFilterPill(
                label = filter.label,
                selected = activeFilter.value == filter,
                accentColor = when (filter) {
                    HomeListFilter.TODAS -> palette.accentBlue
                    HomeListFilter.MANUAIS -> MaterialTheme.colorScheme.primary
                    HomeListFilter.NFCE -> palette.accentGreen
                    HomeListFilter.COM_DESCONTO -> palette.accentAmber
                },
                leadingIcon = when (filter) {
                    // The all-items pill has no icon.
                    HomeListFilter.TODAS -> null
                    HomeListFilter.MANUAIS -> Icons.Default.ShoppingCart
                    HomeListFilter.NFCE -> Icons.Default.QrCodeScanner
                    HomeListFilter.COM_DESCONTO -> Icons.Default.LocalOffer
                },
                onClick = {
                    activeFilter.value = filter
                },
            )
        }
    }
}
