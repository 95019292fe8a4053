/*
 * Builds the month screen's top bar. The title joins the month name and year. The back handler,
 * the search toggle and the expandable search field all hang off GlassTopBar slots. The same two
 * MutableStates go to SearchAction and to TopBarSearchSlot, so both work on one shared search
 * state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassTopBar

class MonthSessionsTopBarContent(private val formattedMonthName: String, private val activeYearString: String, private val onBack: Function0<Unit>, private val isSearchExpanded: MutableState<Boolean>, private val searchQuery: MutableState<String>, private val palette: GlassPalette) {
    @Composable
    operator fun invoke() {
        // bottomContent hands its receiver to TopBarSearchSlot as the ColumnScope, which the slot
        // needs for its animated visibility.
        GlassTopBar(
            eyebrow = "Minhas Compras",
            title = "$formattedMonthName de $activeYearString",
            navigationIcon = { BackNavIcon(onBack) },
            actions = { SearchAction(isSearchExpanded, searchQuery) },
            bottomContent = { TopBarSearchSlot(isSearchExpanded, palette, searchQuery)(this) }
        )
    }
}
