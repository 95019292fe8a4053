/*
 * Builds the basket analysis card: a titled panel with a search toggle, a two-tab selector and a
 * height-capped scrolling list. The list shows either the month's costliest products plus
 * past-product matches, or the month's establishments. BasketAnalysisCard holds the search
 * visibility and query, wraps the screen's tab value and callback as a MutableState, and passes
 * everything to ProductAnalysisContent inside a GlassSurface. ProductAnalysisContent derives a
 * filtered month list and a price-alert list from the query and hands both to BasketTabSelector
 * for its count label and to the product list. The search, tab and establishment actions only
 * write to shared states, and whoever reads those states reacts to the writes.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface

import java.text.NumberFormat

/**
 * The basket analysis card of the reports screen: the month's costliest products with their
 * search, and the establishments tab. The tab is the screen's, changed through onTabSelected; the
 * product and establishment states are the screen's, so a row opens its history, unify sheet or
 * purchases there.
 */
@Composable
fun BasketAnalysisCard(
    activeTab: BasketAnalysisTab,
    onTabSelected: (BasketAnalysisTab) -> Unit,
    palette: GlassPalette,
    currencyFormat: NumberFormat,
    products: List<ProductReport>,
    pastProducts: List<ProductSuggestion>,
    establishments: List<EstablishmentReport>,
    selectedProduct: MutableState<String?>,
    monthlyOnly: MutableState<Boolean>,
    productToUnify: MutableState<String?>,
    productForPurchases: MutableState<String?>,
    establishmentForPurchases: MutableState<EstablishmentReport?>,
) {
    // Adapter with no storage of its own: reading value returns activeTab, and writing calls
    // onTabSelected, so a tab change shows only after the caller recomposes this card with the new
    // activeTab. Because it holds nothing, rebuilding it on each composition without remember
    // loses no state.
    val tabState = object : MutableState<BasketAnalysisTab> {
        override var value: BasketAnalysisTab
            get() = activeTab
            set(tab) = onTabSelected(tab)
        // Destructuring yields the current tab and the callback itself, matching the value/setter
        // pair that the getter and setter above expose.
        override fun component1() = activeTab
        override fun component2() = onTabSelected
    }
    // Both search states live in this card through remember, so they survive recomposition but
    // reset when the card leaves the composition. Closing the search with the toggle also clears
    // the query.
    val isProductSearchVisible = remember { mutableStateOf(false) }
    val productSearchQuery = remember { mutableStateOf("") }
    GlassSurface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        // Arguments are positional and must follow the parameter order of ProductAnalysisContent;
        // palette.chipBg lands in cardDarkVariant. The call compiles only because GlassSurface's
        // content lambda provides the BoxScope receiver that ProductAnalysisContent extends.
        ProductAnalysisContent(
            palette.textPrimary, palette.textSecondary, palette.accentBlue, palette.accentCoral,
            palette.chipBg, palette, products, pastProducts, establishments, tabState, currencyFormat,
            isProductSearchVisible, productSearchQuery, selectedProduct, productToUnify,
            productForPurchases, establishmentForPurchases, monthlyOnly
        )
    }
}

/** One row per establishment of the month: its icon, name, visits and total; a tap hands it on. */
internal fun LazyListScope.EstablishmentList(
    establishmentReports: List<EstablishmentReport>,
    formatter: NumberFormat,
    accentBlue: Color,
    textPrimary: Color,
    textSecondary: Color,
    onEstablishmentClick: (EstablishmentReport) -> Unit,
) {
    // Lazy list keys must be unique within one list, so the reports must not produce the same key
    // twice.
    items(establishmentReports, key = EstablishmentNameKey) { report ->
        val (iconBg, iconTint) = getEstablishmentColors(report.name)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(accentBlue.copy(alpha = 0.08f))
                .clickable { onEstablishmentClick(report) }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The circle gets a 25%-alpha fill of iconBg while the icon uses full-strength
            // iconTint, so the pair from getEstablishmentColors is used at two intensities.
            Box(
                modifier = Modifier.size(34.dp).clip(CircleShape).background(iconBg.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(getEstablishmentIcon(report.name), null, modifier = Modifier.size(18.dp), tint = iconTint)
            }
            // weight(1f) gives the name column all the width left after the icon and the total, so
            // a long name is ellipsized instead of pushing the amount off the row.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(report.name, color = textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Adds the plural "s" for any count except one, so 1 reads "1 compra", while 0 and
                // 3 read "0 compras" and "3 compras".
                Text("${report.visitCount} compra${if (report.visitCount != 1) "s" else ""}", color = textSecondary, fontSize = 11.sp)
            }
            Text(formatter.format(report.totalSpent), color = textPrimary, fontWeight = FontWeight.Bold)
        }
    }
}

// ======================================================================================
// SEÇÃO: ANÁLISE DE CESTA -> MODO PRODUTOS
// ======================================================================================

@Composable
private fun BoxScope.ProductAnalysisContent(
    textPrimary: Color, textSecondary: Color, accentBlue: Color, accentCoral: Color,
    cardDarkVariant: Color, palette: GlassPalette, highestCostProducts: List<ProductReport>,
    allProductSuggestions: List<ProductSuggestion>,
    establishmentReports: List<EstablishmentReport>,
    activeBasketTab: MutableState<BasketAnalysisTab>,
    formatter: NumberFormat,
    isProductSearchVisible: MutableState<Boolean>,
    productSearchQuery: MutableState<String>,
    selectedProductForHistory: MutableState<String?>,
    productToUnify: MutableState<String?>,
    productForPurchasesModal: MutableState<String?>,
    establishmentForPurchasesModal: MutableState<EstablishmentReport?>,
    isHistoryOnlyCurrentMonth: MutableState<Boolean>
) {
    // Holds the title row, the optional search field, the tab selector and one of the two list
    // bodies, in that fixed order from top to bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Filtra os produtos da cesta conforme a pesquisa
        val filteredProducts = remember(highestCostProducts, productSearchQuery.value) {
            // A blank query, including one made only of spaces, returns the list unchanged.
            // Otherwise the trimmed query is matched as a case-insensitive substring, so " leite "
            // matches "Leite Integral".
            if (productSearchQuery.value.isBlank()) highestCostProducts
            else highestCostProducts.filter { product ->
                product.name.contains(productSearchQuery.value.trim(), ignoreCase = true)
            }
        }

        // Alertas de preço: produtos do passado que coincidem com a busca e não estão na cesta do mês
        val priceAlertProducts = remember(allProductSuggestions, productSearchQuery.value, highestCostProducts) {
            // Alerts exist only during a search, so an empty query never adds past products to the
            // list.
            if (productSearchQuery.value.isBlank()) emptyList()
            else {
                // Names are compared in lower case. A suggestion is dropped when its name equals a
                // name in the month's full list, not just the filtered one. For query "arroz" with
                // "arroz" already in the month, suggestions "Arroz" and "ARROZ" drop out and
                // "Arroz 5kg" stays. distinctBy then keeps only the first entry for each
                // lower-cased name.
                val query = productSearchQuery.value.trim().lowercase()
                val currentNames = highestCostProducts.map { it.name.lowercase() }.toSet()
                allProductSuggestions
                    .filter { it.name.lowercase().contains(query) && it.name.lowercase() !in currentNames }
                    .distinctBy { it.name.lowercase() }
            }
        }

        // Título + botão lupa no mesmo plano
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The toggle beside this title switches the month view to the VILOES tab when it
            // opens, since search results appear only there. When it closes, it clears the query,
            // so both derived lists return to their unfiltered state. The button stays highlighted
            // while a query remains, even if the field is hidden.
            Text(
                "Análise Detalhada",
                color = textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Botão lupa apenas como toggle (sem campo de texto)
            GlassIconButton(
                onClick = {
                    isProductSearchVisible.value = !isProductSearchVisible.value
                    if (isProductSearchVisible.value) activeBasketTab.value = BasketAnalysisTab.VILOES
                    else productSearchQuery.value = ""
                },
                icon = if (isProductSearchVisible.value) Icons.Default.Close else Icons.Default.Search,
                contentDescription = if (isProductSearchVisible.value) "Fechar busca" else "Buscar produto",
                size = 34.dp,
                iconSize = 18.dp,
                highlighted = isProductSearchVisible.value || productSearchQuery.value.isNotBlank(),
                highlightColor = accentBlue
            )
        }

        // Campo de busca expansível (full width, abaixo do título)
        AnimatedVisibility(visible = isProductSearchVisible.value) {
            // The field enters the composition each time the search opens, so its focus effect
            // runs on every opening, not just the first.
            SearchFieldSection(textPrimary, palette, accentBlue, productSearchQuery, textSecondary)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Seletor VILÕES / ONDE COMPREI
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            elevation = 0.dp,
            contentPadding = PaddingValues(3.dp)
        ) {
            // The selector receives the filtered lists, not the full ones, so its count reflects
            // the current search.
            BasketTabSelector(
                accentBlue = accentBlue,
                activeBasketTab = activeBasketTab,
                highestCostProducts = filteredProducts,
                priceAlertProducts = priceAlertProducts,
                textPrimary = textPrimary,
                textSecondary = textSecondary,
                productSearchQuery = productSearchQuery
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Card — VILÕES: altura máx. 320dp com scroll interno
        if (activeBasketTab.value == BasketAnalysisTab.VILOES) {
            // The product tab shows one of two bodies: an empty message, or the scrolling list.
            when {
                // The empty message appears only when both lists are empty. During a search, a
                // match in either the month list or the past suggestions shows the list.
                filteredProducts.isEmpty() && priceAlertProducts.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The search message quotes the query as typed, untrimmed, while the
                        // filters above use its trimmed form.
                        Text(
                            text = if (productSearchQuery.value.isNotBlank())
                                "Nenhum produto encontrado para \"${productSearchQuery.value}\"."
                            else
                                "Nenhum produto registrado neste mês.",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                    }
                }
                else -> {
                    // The 320dp cap keeps the card bounded and makes the rows scroll inside it.
                    // ReportsLazyColumnContent returns a function that is invoked with this
                    // LazyListScope to add the month rows and the history matches to this list.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp),
                        contentPadding = PaddingValues(bottom = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The rows only store the product name in the shared states. Nothing
                        // here opens the history, unify or purchases views directly.
                        ReportsLazyColumnContent(
                            filteredMonthProducts = filteredProducts,
                            generalHistoryMatches = priceAlertProducts,
                            productSearchQuery = productSearchQuery,
                            accentBlue = accentBlue,
                            accentCoral = accentCoral,
                            cardDarkVariant = cardDarkVariant,
                            textPrimary = textPrimary,
                            textSecondary = textSecondary,
                            formatter = formatter,
                            isHistoryOnlyCurrentMonth = isHistoryOnlyCurrentMonth,
                            selectedProductForHistory = selectedProductForHistory,
                            productToUnify = productToUnify,
                            productForPurchasesModal = productForPurchasesModal
                        ).invoke(this)
                    }
                }
            }
        } else {
            // Card — ONDE COMPREI: lista de estabelecimentos expansíveis
            if (establishmentReports.isEmpty()) {
                // Establishment reports are not filtered by the search query; only this emptiness
                // check decides between the message and the list.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Nenhum estabelecimento registrado neste mês.",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
            } else {
                // Uses the same 320dp cap and 6dp spacing as the product list, so switching tabs
                // keeps the card's maximum height.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp),
                    contentPadding = PaddingValues(bottom = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // A tap only stores the chosen report in the shared state; opening its
                    // purchases is left to whoever reads establishmentForPurchasesModal.
                    EstablishmentList(
                        establishmentReports = establishmentReports,
                        formatter = formatter,
                        accentBlue = accentBlue,
                        textPrimary = textPrimary,
                        textSecondary = textSecondary,
                        onEstablishmentClick = { establishment ->
                            establishmentForPurchasesModal.value = establishment
                        }
                    )
                }
            }
        }
    }
}

// Abas do seletor VILÕES / ONDE COMPREI
@Composable
fun BoxScope.BasketTabSelector(
    accentBlue: Color,
    activeBasketTab: MutableState<BasketAnalysisTab>,
    highestCostProducts: List<ProductReport>,
    priceAlertProducts: List<ProductSuggestion>,
    textPrimary: Color,
    textSecondary: Color,
    productSearchQuery: MutableState<String>,
) {
    // Com busca ativa, a aba VILÕES mostra a quantidade de resultados
    val viloesLabel = if (productSearchQuery.value.isNotBlank())
        "VILÕES (${highestCostProducts.size + priceAlertProducts.size})"
    else
        "VILÕES"
    // With a search active, the label counts month matches plus past matches, so 3 month rows and
    // 2 alerts read "VILÕES (5)". Without a search, no count is shown.
    Row(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Pair order fixes left-to-right tab order, and weight(1f) splits the width equally
        // between the two tabs. A click writes the shared tab state; from BasketAnalysisCard, that
        // write becomes an onTabSelected call.
        listOf(BasketAnalysisTab.VILOES to viloesLabel, BasketAnalysisTab.ESTABELECIMENTOS to "ONDE COMPREI")
            .forEach { (tab, label) ->
                val selected = activeBasketTab.value == tab
                // The same rounded shape is used for both clip and background, so the click ripple
                // and the selected tint share one outline.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (selected) accentBlue.copy(alpha = 0.2f) else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable { activeBasketTab.value = tab },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (selected) textPrimary else textSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                        modifier = Modifier.padding(vertical = 9.dp),
                    )
                }
            }
    }
}

/**
 * Single-line search box that writes each keystroke straight into the shared query, which re-runs
 * both remembered filters in ProductAnalysisContent on the next composition.
 */
@Composable
internal fun SearchFieldSection(
    textPrimary: Color,
    palette: GlassPalette,
    accentBlue: Color,
    productSearchQuery: MutableState<String>,
    textSecondary: Color,
) {
    // Remembered so the instance attached through the focusRequester modifier is the same one that
    // the effect below asks for focus.
    val focusRequester = remember { FocusRequester() }

    // Dá foco ao campo assim que a barra de busca aparece
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into the composition, after the modifier
        // holding the requester has been attached.
        focusRequester.requestFocus()
    }

    OutlinedTextField(
        value = productSearchQuery.value,
        onValueChange = { productSearchQuery.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .focusRequester(focusRequester),
        placeholder = { Text("Digite o nome do produto...", color = textSecondary, fontSize = 12.sp) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textSecondary, modifier = Modifier.size(16.dp)) },
        trailingIcon = {
            if (productSearchQuery.value.isNotEmpty()) {
                // The button appears for any non-empty text, including spaces that the filters
                // treat as blank. Clearing empties the query but leaves the field open, unlike the
                // toggle, which hides the field as well.
                IconButton(onClick = { productSearchQuery.value = "" }, modifier = Modifier.size(20.dp)) {
                    Icon(Icons.Default.Clear, contentDescription = "Limpar", tint = textSecondary, modifier = Modifier.size(14.dp))
                }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = accentBlue,
            unfocusedBorderColor = palette.dividerColor,
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            cursorColor = accentBlue
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp)
    )
}
