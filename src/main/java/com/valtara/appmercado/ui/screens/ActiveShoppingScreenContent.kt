/*
 * Builds the add/edit form shown while shopping: a product-name field with up to three clickable
 * suggestions, a quantity control beside a price field, and a submit button. The caller owns every
 * piece of state (the name, the price text, the quantity and the item being edited) and passes it
 * in as state holders, so the handlers built here read and write the caller's state rather than
 * local copies. Whether editingItem holds a value decides the heading, the button text, its icon
 * and its gradient. The name, the suggestion clicks and the submit action all share one remembered
 * pt-BR Locale.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import java.util.Locale

/**
 * The BoxScope receiver means the caller must call this inside a Box. A null editingItem puts the
 * form in add mode, and a non-null one puts it in edit mode.
 */
@Composable
internal fun BoxScope.ActiveShoppingScreenContent(
    palette: GlassPalette,
    editingItem: MutableState<ShoppingItem?>,
    productName: MutableState<String>,
    suggestions: State<List<ProductSuggestion>>,
    focusManager: FocusManager,
    price: MutableState<TextFieldValue>,
    quantity: MutableIntState,
    viewModel: ShoppingViewModel,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Edit mode is shown to the user only through this heading and the button below, because
        // the fields have no edit-specific styling.
        Text(
            text = if (editingItem.value != null) "Editando Produto" else "Adicionar Produto à Lista",
            color = palette.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        val name = productName.value
        val list = suggestions.value
        // Up to three known products whose name contains the typed text
        val filtered = remember(name, list) {
            // Matching needs at least two characters after trimming, so typing "a " gives no
            // chips, while "ar" matches any name containing "ar" in any case. The result is
            // recomputed only when the typed name or the suggestion list changes.
            if (name.trim().length >= 2) list.filter { it.name.contains(name.trim(), ignoreCase = true) }.take(3) else emptyList()
        }
        // Remembered without keys, so one Locale instance is created and kept for as long as this
        // composable stays in the composition.
        val locale = remember { Locale("pt", "BR") }
        // Keyboard capitalization is only a hint to the keyboard. Any other transformation of the
        // typed text is left to the change handler that receives the locale.
        OutlinedTextField(
            value = name,
            onValueChange = ProductNameChangeHandler(locale, productName),
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            placeholder = { ProductNameLabel(palette) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.textPrimary,
                unfocusedTextColor = palette.textPrimary,
                focusedContainerColor = palette.inputBg,
                unfocusedContainerColor = palette.inputBg,
                focusedBorderColor = palette.accentBlue,
                unfocusedBorderColor = palette.specularStart.copy(
                    alpha = 0.4f
                ),
            )
        )
        // The chip row is left out entirely when nothing matches, so the layout collapses back to
        // the single field.
        if (filtered.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (suggestion in filtered) {
                    // Using weight with fill = false lets each chip take at most an equal share of
                    // the row while still shrinking to fit short names. Clipping before clickable
                    // keeps the touch ripple inside the rounded corners.
                    Surface(
                        modifier = Modifier
                            .weight(1f, false)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(
                                onClick = SuggestionClickHandler(suggestion, locale, focusManager, productName, price)
                            ),
                        shape = RoundedCornerShape(10.dp),
                        color = palette.chipBg,
                        content = { SuggestionChipContent(suggestion, palette) }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = palette.inputBg,
                border = BorderStroke(1.dp, palette.specularStart.copy(alpha = 0.35f)),
            ) {
                // QuantityRow returns a composable lambda, and the trailing () calls it inside
                // this Surface.
                QuantityRow(palette, quantity)()
            }
            OutlinedTextField(
                value = price.value,
                onValueChange = remember { PriceInputFilter(price) },
                modifier = Modifier.weight(1f),
                readOnly = false,
                placeholder = priceHintLambda(),
                prefix = { RsPrefixText(palette)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = palette.textPrimary,
                    unfocusedTextColor = palette.textPrimary,
                    focusedContainerColor = palette.inputBg,
                    unfocusedContainerColor = palette.inputBg,
                    focusedBorderColor = palette.accentBlue,
                    unfocusedBorderColor = palette.specularStart.copy(
                        alpha = 0.4f
                    ),
                )
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // editingItem is read once here so that the text, icon and colour choices below all see
        // the same mode within a single composition.
        val editing = editingItem.value
        GlassGradientButton(
            text = if (editing != null) "Salvar Alterações" else "Adicionar ao Carrinho",
            icon = if (editing != null) Icons.Default.Check else Icons.Default.Add,
            colors = if (editing != null) listOf(
                Color(0xFFE11D48),
                palette.accentCoral
            ) else listOf(
                Color(0xFF059669),
                palette.accentGreen
            ),
            contentColor = Color.White,
            onClick = AddItemAction(locale, viewModel, focusManager, quantity, price, productName, editingItem),
            modifier = Modifier.fillMaxWidth(),
            height = 46.dp,
            shape = RoundedCornerShape(14.dp),
        )
    }
}
