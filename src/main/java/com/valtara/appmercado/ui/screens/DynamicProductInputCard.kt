package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface

/**
 * The entry fields of ActiveShoppingScreen: the product name with up to three known products that
 * contain it, the quantity stepper (QuantityRow) and the price (PriceInputFilter, RsPrefixText).
 * The values belong to the caller; every change goes back through its callback.
 */
@Composable
fun DynamicProductInputCard(
    tempName: String,
    onNameChange: (String) -> Unit,
    price: TextFieldValue,
    onPriceChange: (TextFieldValue) -> Unit,
    quantity: Int,
    onQuantityChange: (Int) -> Unit,
    suggestions: List<ProductSuggestion>,
    onSuggestionClick: (String) -> Unit,
    palette: GlassPalette,
) {
    // The caller's quantity and callback, seen as the state that QuantityRow steps.
    val currentQuantity = rememberUpdatedState(quantity)
    val currentOnQuantityChange = rememberUpdatedState(onQuantityChange)
    val quantityState = remember {
        object : MutableIntState {
            override var intValue: Int
                get() = currentQuantity.value
                set(value) = currentOnQuantityChange.value(value)

            override fun component1() = intValue
            override fun component2(): (Int) -> Unit = { intValue = it }
        }
    }
    // A query of at least two characters, trimmed and ignoring case, as ActiveShoppingScreenContent
    // filters them.
    val matches = remember(tempName, suggestions) {
        if (tempName.trim().length >= 2) suggestions.filter { it.name.contains(tempName.trim(), ignoreCase = true) }.take(3) else emptyList()
    }
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = palette.textPrimary,
        unfocusedTextColor = palette.textPrimary,
        focusedContainerColor = palette.inputBg,
        unfocusedContainerColor = palette.inputBg,
        focusedBorderColor = palette.accentBlue,
        unfocusedBorderColor = palette.specularStart.copy(alpha = 0.4f),
    )

    GlassSurface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), contentPadding = PaddingValues(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = tempName,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Produto", color = palette.textSecondary) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors
            )
            if (matches.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (suggestion in matches) {
                        Surface(
                            onClick = { onSuggestionClick(suggestion.name) },
                            modifier = Modifier.weight(1f, false),
                            shape = RoundedCornerShape(10.dp),
                            color = palette.chipBg
                        ) {
                            Text(suggestion.name, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = palette.textPrimary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = palette.inputBg,
                    border = BorderStroke(1.dp, palette.specularStart.copy(alpha = 0.35f)),
                    content = { QuantityRow(palette, quantityState)() }
                )
                // PriceInputFilter writes the cents format into a state; the result goes to the caller.
                OutlinedTextField(
                    value = price,
                    onValueChange = { input -> onPriceChange(mutableStateOf(price).also { PriceInputFilter(it)(input) }.value) },
                    modifier = Modifier.weight(1f),
                    prefix = { RsPrefixText(palette)() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors
                )
            }
        }
    }
}
