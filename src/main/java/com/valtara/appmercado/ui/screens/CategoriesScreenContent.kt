/*
 * Draws the categories screen as two composable overloads that share one name. The first builds
 * the glass top bar: navigation, actions, a month and year title picker, and a search field that
 * slides in under the bar. The second builds the body below it: a summary card, an optional amber
 * shortcut that filters to the `OUTROS_KEY` group, a row of filter chips, and then either an
 * empty-state panel or a lazy list grouped by category. Both overloads hold no state of their own.
 * They read and write the `MutableState` holders and the map the caller passes in, so each write
 * here causes a recomposition wherever the caller reads that state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.GlassTopBar
import com.valtara.appmercado.utils.CustomCategoryItem

import java.text.NumberFormat

/**
 * Top-bar overload. The search query, the edit and create flags, and the month and year selections
 * are handed on to helper composables as state holders, not as values, so those helpers can write
 * to them directly.
 */
@Composable
fun CategoriesScreenContent(
    onBack: () -> Unit,
    accentBlue: Color,
    showSearchBar: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    categoryToEdit: MutableState<CustomCategoryItem?>,
    isCreatingNewCategory: MutableState<Boolean>,
    textPrimary: Color,
    palette: GlassPalette,
    expandedMonthDropdown: MutableState<Boolean>,
    monthNames: List<String>,
    selectedMonth: MutableState<Int>,
    selectedYearLocal: MutableState<Int>,
    textSecondary: Color
) {

    // ══════════════════════════════════════════════════════════════════
    // TOP BAR
    // ══════════════════════════════════════════════════════════════════
    GlassTopBar(
        navigationIcon = topBarNavigation(onBack = onBack),
        actions    = {
            TopBarActionsContent(
                accentBlue          = accentBlue,
                showSearchBarState  = showSearchBar,
                searchQueryState    = searchQuery,
                categoryToEditState = categoryToEdit,
                isCreatingNewCategoryState = isCreatingNewCategory
            )
        },
        titleContent = topBarContent(
            textPrimary         = textPrimary,
            palette             = palette,
            expandedMonthDropdown = expandedMonthDropdown,
            monthNames          = monthNames,
            accentBlue          = accentBlue,
            selectedMonth       = selectedMonth,
            selectedYearLocal   = selectedYearLocal
        ),
        bottomContent = {
            // Search field, shown only while the search bar is toggled on
            AnimatedVisibility(visible = showSearchBar.value) {
                // The `remember` call has no keys, so one lambda instance is kept across
                // recompositions. That lambda writes through the `searchQuery` holder captured on
                // the first composition. Capitalization is set to `Characters`, which only asks
                // the soft keyboard for uppercase; it does not change text that is typed or
                // pasted.
                OutlinedTextField(
                    value           = searchQuery.value,
                    onValueChange   = remember { { value: String -> searchQuery.value = value } },
                    placeholder     = searchPlaceholder(textSecondary),
                    leadingIcon     = searchLeadingIcon(accentBlue),
                    trailingIcon    = {
                        // Clear button appears only when there is text to clear
                        if (searchQuery.value.isNotEmpty()) {
                            // Setting the query to an empty string also makes the `isNotEmpty`
                            // check fail on the next recomposition, so the clear button removes
                            // itself after one tap.
                            IconButton(onClick = remember { { searchQuery.value = "" } }) { Icon(Icons.Default.Close, "Limpar", Modifier.size(16.dp), textSecondary) }
                        }
                    },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    modifier        = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp),
                    singleLine      = true,
                    textStyle       = TextStyle(color = textPrimary, fontSize = 13.sp),
                    colors          = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor   = palette.inputBg,
                        unfocusedContainerColor = palette.inputBg,
                        cursorColor             = accentBlue,
                        focusedBorderColor      = accentBlue,
                        unfocusedBorderColor    = palette.specularEnd
                    ),
                    shape = RoundedCornerShape(14.dp)
                )
            }
        }
    )

}

/**
 * Contenido principal de la pantalla de categorías, dentro del área útil del Scaffold.
 */
@Composable
internal fun CategoriesScreenContent(
    paddingValues: PaddingValues,
    outrosItemsCount: Int,
    accentAmber: Color,
    categoriesData: Map<String, List<ProductGroupInCategory>>,
    textSecondary: Color,
    formatter: NumberFormat,
    totalMonthSpent: Double,
    accentGreen: Color,
    textPrimary: Color,
    totalItemsCount: Int,
    selectedCategoryFilter: MutableState<String?>,
    accentBlue: Color,
    searchQuery: MutableState<String>,
    expandedCategories: SnapshotStateMap<String, Boolean>,
    categoryToEdit: MutableState<CustomCategoryItem?>,
    isCreatingNewCategory: MutableState<Boolean>,
    productToChangeCategory: MutableState<ProductGroupInCategory?>
) {
    // Body overload. Children stack top to bottom: summary, optional shortcut, chips, a 4dp
    // spacer, and then a list or an empty state that fills the remaining height.
    Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            elevated = true,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // The month total and the item count are passed in already computed. This card only
            // displays them, together with the full, unfiltered category map.
            SummaryCard(textSecondary, formatter, totalMonthSpent, accentGreen, categoriesData, textPrimary, totalItemsCount)
        }
        // The shortcut appears only while `outrosItemsCount` is positive and no filter is active.
        // Clicking it sets the filter to `OUTROS_KEY`, which makes the condition false, so the
        // shortcut hides itself once used.
        if (outrosItemsCount > 0 && selectedCategoryFilter.value == null) {
            // Atajo para filtrar directamente los productos sin categoría
            val onOutrosClick = remember { { selectedCategoryFilter.value = OUTROS_KEY } }
            GlassSurface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                shape = RoundedCornerShape(16.dp),
                highlighted = true,
                highlightColor = accentAmber,
                onClick = onOutrosClick,
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)
            ) {
                OutrosBadge(accentAmber, outrosItemsCount, textPrimary)
            }
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // `categoryFilterChips` is called inside the `LazyRow` content lambda, so the items it
            // adds become horizontally scrolling chips spaced 8dp apart.
            categoryFilterChips(categoriesData, accentBlue, selectedCategoryFilter, accentAmber)
        }
        Spacer(Modifier.height(4.dp))

        // The result is recomputed only when the map or the selected filter changes. Keys are
        // compared ignoring case, so a filter of "frutas" keeps a key "FRUTAS". A null filter
        // returns the whole map. The search query plays no part in this filtering.
        val filteredData = remember(categoriesData, selectedCategoryFilter.value) {
            if (selectedCategoryFilter.value != null) {
                categoriesData.filter { it.key.equals(selectedCategoryFilter.value, ignoreCase = true) }
            } else {
                categoriesData
            }
        }

        // The map comes out empty either when `categoriesData` has no entries or when the filter
        // matches no key. In both cases the current search text is passed to the empty-state
        // panel.
        if (filteredData.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                GlassSurface(
                    shape = RoundedCornerShape(24.dp),
                    contentPadding = PaddingValues(24.dp)
                ) {
                    EmptyFilterState(textSecondary, searchQuery.value)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each category adds one header item, followed by its products only if it is
                // expanded. A category missing from `expandedCategories` counts as expanded, so
                // the first tap on a header stores false and collapses it.
                filteredData.forEach { (category, items) ->
                    val isExpanded = expandedCategories[category] ?: true
                    val isOutros = category == OUTROS_KEY

                    // A header key such as "header_Bebidas" keeps its item identity stable when
                    // groups are collapsed or filtered. The header's last callback only sets
                    // `isCreatingNewCategory` to true.
                    item(key = "header_$category") {
                        CategoryHeader(
                            category, isExpanded, totalMonthSpent, isOutros, items.size, textPrimary, textSecondary, accentAmber,
                            formatter, { expandedCategories[category] = !isExpanded }, { isCreatingNewCategory.value = true }
                        )
                    }

                    if (isExpanded) {
                        // Products are keyed by `productName`. The first card callback sets
                        // `categoryToEdit` to a new item built from the product's name, its
                        // normalized name and the current category. The second callback stores the
                        // product itself in `productToChangeCategory`.
                        items(items, key = { it.productName }) { product ->
                            ProductCard(product, totalMonthSpent, isOutros, textPrimary, textSecondary, accentAmber, accentBlue, formatter, { categoryToEdit.value = CustomCategoryItem(product.productName, product.normalizedName, category) }, { productToChangeCategory.value = product }
                            )
                        }
                    }
                }
            }
        }
    }
}
