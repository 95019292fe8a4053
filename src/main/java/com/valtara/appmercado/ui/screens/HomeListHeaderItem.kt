/*
 * Builds the header item placed above the purchase list in a lazy list: a title row and a
 * horizontally scrolling row of filter pills. The title, the counter and the selection hint come
 * from the search/filter flag, the displayed sessions and the caller's selection state.
 * activeFilter is passed on to FilterRowBuilder, whose result becomes the LazyRow content, so the
 * pills and any list that reads the same MutableState share one filter value.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Takes MutableState objects, so reading selectedSessionIds.value here recomposes the header
 * whenever the selection changes; activeFilter is not read here, only handed on.
 */
@Composable
internal fun LazyItemScope.HomeListHeaderItem(
    palette: GlassPalette,
    isFilteringOrSearching: Boolean,
    displayedSessions: List<ShoppingSession>,
    selectedSessionIds: MutableState<Set<Long>>,
    activeFilter: MutableState<HomeListFilter>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Título da Lista Dinâmico
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Example: a search that leaves 3 sessions shows "Resultados (3)"; without a search or
            // filter the fixed title ignores the count.
            Text(
                if (isFilteringOrSearching) "Resultados (${displayedSessions.size})" else "Compras Recentes",
                color = palette.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // The selection hint is left out when no session is displayed, since there would be
            // nothing to select.
            if (displayedSessions.isNotEmpty()) {
                // The hint follows the selection state: with an empty id set it asks for a long
                // press, and with one or more selected ids it asks for a tap instead.
                Text(
                    if (selectedSessionIds.value.isNotEmpty()) "Toque p/ selecionar" else "Segure p/ selecionar",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Filtros: uma pílula por entrada de HomeListFilter
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = FilterRowBuilder(palette, activeFilter)
        )
    }
}
