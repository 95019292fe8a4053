package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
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
 * Header for the purchases list. Both MutableState parameters are the caller's state. The chips
 * write activeFilter directly. selectedSessionIds is only read here, to pick the hint text.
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
            // While filtering or searching, the title shows how many sessions are displayed. For
            // example, three matches give "Resultados (3)". Otherwise the title is a fixed label.
            Text(
                if (isFilteringOrSearching) "Resultados (${displayedSessions.size})" else "Compras Recentes",
                color = palette.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // An empty list has nothing to select, so the hint is left out entirely.
            if (displayedSessions.isNotEmpty()) {
                // An empty selection set shows the long-press hint. Once any id is in the set, the
                // tap hint shows instead.
                Text(
                    if (selectedSessionIds.value.isNotEmpty()) "Toque p/ selecionar" else "Segure p/ selecionar",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Chips de filtro
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Chip: Recentes
            item {
                // The selected state comes from activeFilter. Tapping assigns the filter instead
                // of toggling it, so tapping the active chip again leaves it selected.
                FilterChip(
                    selected = activeFilter.value == HomeListFilter.RECENT,
                    onClick = { activeFilter.value = HomeListFilter.RECENT },
                    label = { Text("Recentes") },
                    leadingIcon = { Icon(Icons.Default.History, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = palette.surface,
                        selectedContainerColor = palette.accentMint.copy(alpha = 0.25f),
                        labelColor = palette.textSecondary,
                        selectedLabelColor = palette.accentMint
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = true,
                        borderColor = palette.border,
                        selectedBorderColor = palette.accentMint
                    )
                )
            }

            // Chip: Por Mercado
            item {
                // Same pattern as the Recentes chip, with the lavender accent. The selected fill
                // is the accent at 25% alpha.
                FilterChip(
                    selected = activeFilter.value == HomeListFilter.MARKET,
                    onClick = { activeFilter.value = HomeListFilter.MARKET },
                    label = { Text("Por Mercado") },
                    leadingIcon = { Icon(Icons.Default.Storefront, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = palette.surface,
                        selectedContainerColor = palette.accentLavender.copy(alpha = 0.25f),
                        labelColor = palette.textSecondary,
                        selectedLabelColor = palette.accentLavender
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = true,
                        borderColor = palette.border,
                        selectedBorderColor = palette.accentLavender
                    )
                )
            }

            // Chip: Por Categoria
            item {
                // Same pattern again, with the rose accent at 25% alpha when selected.
                FilterChip(
                    selected = activeFilter.value == HomeListFilter.CATEGORY,
                    onClick = { activeFilter.value = HomeListFilter.CATEGORY },
                    label = { Text("Por Categoria") },
                    leadingIcon = { Icon(Icons.Default.Category, contentDescription = null, modifier = Modifier.size(16.dp)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = palette.surface,
                        selectedContainerColor = palette.accentRose.copy(alpha = 0.25f),
                        labelColor = palette.textSecondary,
                        selectedLabelColor = palette.accentRose
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = true,
                        borderColor = palette.border,
                        selectedBorderColor = palette.accentRose
                    )
                )
            }
        }
    }
}
