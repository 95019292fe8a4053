/*
 * Lays out the active shopping screen inside the scaffold padding as one vertical stack: a
 * highlighted totals card, an item-entry card, and below them either an empty-cart message or the
 * scrollable item list. Totals arrive already computed as Doubles and are only handed, with the
 * shared formatter, to the summary content. The entry card gets the caller's mutable state
 * holders, so what is typed there lands in state the caller owns. List rows call the view model
 * directly to toggle an item or change its quantity.
 */
package com.valtara.appmercado.ui.screens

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

import java.text.NumberFormat

/**
 * Holds no state of its own; every value shown or changed comes from the caller, and the
 * MutableState parameters let child content write back into it.
 */
@Composable
internal fun ActiveShoppingScreenPaddingContent(
    paddingValues: PaddingValues,
    palette: GlassPalette,
    items: State<List<ShoppingItem>>,
    sessionDiscount: Double,
    finalPayable: Double,
    grossSubtotal: Double,
    formatter: NumberFormat,
    viewModel: ShoppingViewModel,
    editingItem: MutableState<ShoppingItem?>,
    productName: MutableState<String>,
    price: MutableState<TextFieldValue>,
    quantity: MutableIntState,
    isScannerOpen: MutableState<Boolean>,
    suggestions: State<List<ProductSuggestion>>,
    focusManager: FocusManager
) {
    // Scaffold padding goes first and the fixed 14 by 8 dp inset inside it, so content clears the
    // bars before its own margins; children sit 10 dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            highlighted = true,
            highlightColor = palette.accentGreen,
            elevation = 8.dp,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
        ) {
            ActiveShoppingSummaryContent(
                palette = palette,
                sessionDiscount = sessionDiscount,
                formatter = formatter,
                finalPayable = finalPayable,
                grossSubtotal = grossSubtotal,
                isScannerOpen = isScannerOpen
            )
        }

        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            contentPadding = PaddingValues(14.dp)
        ) {
            // Gets the same holders the caller passed in, so a product name, price or quantity set
            // here is seen by the caller without a callback.
            ActiveShoppingScreenContent(
                palette = palette,
                editingItem = editingItem,
                productName = productName,
                suggestions = suggestions,
                focusManager = focusManager,
                price = price,
                quantity = quantity,
                viewModel = viewModel
            )
        }

        // Reading items.value here subscribes this composable to the list, so adding the first
        // item or removing the last one switches between the two branches.
        if (items.value.isEmpty()) {
            // weight(1f) gives the message all height left under the two cards, and
            // navigationBarsPadding keeps the centred text above the system navigation bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .navigationBarsPadding(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("🛒", fontSize = 48.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "Seu carrinho está vazio",
                        color = palette.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "Toque no botão 'Escanear' acima para ler a etiqueta na prateleira ou digite o produto manualmente.",
                        color = palette.textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // The list also takes the remaining height with weight(1f), so only the rows scroll
            // while both cards stay put; 28 dp bottom padding leaves space after the last row.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows are keyed by id, so row state follows its item when the list reorders or
                // shrinks; ids must be unique, as LazyColumn rejects duplicate keys. Each callback
                // captures this row's item for the view model.
                items(items.value, key = { it.id }) { item ->
                    ModernShoppingItemCard(
                        item = item,
                        formatter = formatter,
                        palette = palette,
                        onCheckedChange = { viewModel.toggleCheck(item) },
                        onQuantityChange = { newQuantity -> viewModel.updateQuantity(item, newQuantity) }
                    )
                }
            }
        }
    }
}
