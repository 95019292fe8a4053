/*
 * Renders the product search box, which writes each keystroke straight into the shared query
 * state. The villains tab label reads that same state to switch to its result count. The invoke
 * entry point lays out a small spacer and a single-line outlined field styled from the glass
 * palette and the accent color, with a search icon in front and ClearButton behind it. ClearButton
 * reads and empties the same state, so typing and clearing both go through one MutableState rather
 * than through state local to the field.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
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

/**
 * All colors are passed in, and productSearchQuery comes from the caller and is shared with the
 * tab labels, so any write here changes what they show.
 */
internal class ProductSearchField(
    private val textPrimary: Color,
    private val palette: GlassPalette,
    private val accentBlue: Color,
    private val productSearchQuery: MutableState<String>,
    private val textSecondary: Color
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The change callback is remembered, so one lambda instance survives recomposition. It
        // does no trimming or filtering, so the stored query is exactly what was typed.
        // KeyboardCapitalization.Characters only asks the soft keyboard for capitals and does not
        // convert the input.
        Column(
            modifier = Modifier,
        content = {
            Spacer(Modifier.height(6.dp))
            val query = productSearchQuery.value
            val textStyle = TextStyle(color = textPrimary, fontSize = 12.sp)
            val colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = palette.inputBg,
                unfocusedContainerColor = palette.inputBg,
                focusedBorderColor = accentBlue,
                unfocusedBorderColor = palette.specularEnd,
                cursorColor = accentBlue,
            )
            val shape = RoundedCornerShape(12.dp)
            val modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
            val keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
            val onValueChange = remember<(String) -> Unit> { { value -> productSearchQuery.value = value } }
            OutlinedTextField(
                value = query,
                onValueChange = onValueChange,
                modifier = modifier,
                enabled = true,
                readOnly = false,
                textStyle = textStyle,
                label = null,
                placeholder = {
                    Text(
                        text = "Buscar produto",
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        tint = accentBlue,
                        modifier = Modifier.size(20.dp),
                    )
                },
                trailingIcon = {
                    ClearButton()
                },
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = false,
                keyboardOptions = keyboardOptions,
                singleLine = true,
                shape = shape,
                colors = colors,
            )
        })
    }

    // Clear button, shown only while there is a query.
    @Composable
    fun ClearButton() {
        // This check uses isNotEmpty, so a query of only spaces still shows the button even though
        // the villains label treats that query as blank.
        if (productSearchQuery.value.isNotEmpty()) {
            // Setting the empty string hides this button on the next recomposition and restores
            // the default villains title.
            IconButton(onClick = { productSearchQuery.value = "" }) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = textSecondary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
