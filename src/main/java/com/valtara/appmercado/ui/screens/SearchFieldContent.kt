/*
 * Renders the expandable search input bound to the shared query state. The leading search icon,
 * the placeholder and a conditional clear button are built by small composable classes.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

/**
 * The palette supplies every color. searchQuery is the single source of the text, so each edit
 * recomposes the field with the new value.
 */
class SearchFieldContent(private val palette: GlassPalette, private val searchQuery: MutableState<String>) {
    /**
     * It is declared as an AnimatedVisibilityScope extension, so it can only be called inside
     * AnimatedVisibility content, as TopBarSearchSlot does.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // remember keeps one SearchQueryUpperCase instance across recompositions instead of
        // allocating a handler each time. The Characters capitalization only asks the soft
        // keyboard for capitals, and the unfocused border uses specularStart at 45% alpha.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember { SearchQueryUpperCase(searchQuery) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { SearchHint(palette) },
            leadingIcon = { SearchIconContent(palette)() },
            trailingIcon = { SearchTrailingIcon(searchQuery, palette)() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.textPrimary,
                unfocusedTextColor = palette.textPrimary,
                focusedContainerColor = palette.inputBg,
                unfocusedContainerColor = palette.inputBg,
                focusedBorderColor = palette.accentBlue,
                unfocusedBorderColor = palette.specularStart.copy(0.45f),
            ),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
        )
    }
}
