package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassTopBar
import com.valtara.appmercado.utils.CustomCategoryItem

/**
 * Draws the categories top bar. Every MutableState is owned by the caller; this composable only
 * reads and writes it, so toggles and edits here show up in the caller's state. The search field
 * sits in the bar's bottom row and animates in and out with showSearchBar.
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
        actions    = topBarActions(
            accentBlue          = accentBlue,
            showSearchBar       = showSearchBar,
            searchQuery         = searchQuery,
            categoryToEdit      = categoryToEdit,
            isCreatingNewCategory = isCreatingNewCategory
        ),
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
                // Each keystroke is written straight into searchQuery. The remembered lambda is
                // one instance kept across recompositions and writes to the holder passed at first
                // composition. Characters capitalization is only a keyboard hint, so pasted or
                // hardware-typed text can still contain lowercase letters. singleLine with a fixed
                // 48dp height keeps the bar from growing.
                OutlinedTextField(
                    value           = searchQuery.value,
                    onValueChange   = remember { { value: String -> searchQuery.value = value } },
                    placeholder     = searchPlaceholder(textSecondary),
                    leadingIcon     = searchLeadingIcon(accentBlue),
                    trailingIcon    = {
                        // Clear button appears only when there is text to clear
                        if (searchQuery.value.isNotEmpty()) {
                            // Clearing sets the query to an empty string, which also removes this
                            // button on the next recomposition because of the isNotEmpty check
                            // above.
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
