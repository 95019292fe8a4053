/*
 * Shows one month's purchases grouped by category, and lets the user move a product to another
 * category or create and restyle categories. The month and year selectors build a key with a
 * two-digit month, which is passed to ShoppingViewModel.getItemsForMonth. The collected items are
 * grouped in memory through CategoryHelper.getCategory and then by product name, and the search
 * text filters the result. Three pieces of state drive the overlays: productToChangeCategory opens
 * the category picker sheet, and isCreatingNewCategory and categoryToEdit open
 * CategoryEditorDialog, which reports back through onSave and onDelete. Every save or delete
 * increments categoryRefreshTrigger, so the grouping is rebuilt even when the month's items have
 * not changed.
 */
package com.valtara.appmercado.ui.screens

import android.graphics.Color as AndroidColor
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.CategoryHelper
import com.valtara.appmercado.utils.CustomCategoryItem
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Tela de Categorias com Glassmorphism.
 * Exibe categorias fixas/personalizadas, estatísticas e lógica de agrupamento por período.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CategoriesScreen(
    viewModel: ShoppingViewModel,
    selectedYear: Int,
    onBack: () -> Unit
) {
    // The context is read once during composition because LocalContext cannot be read inside click
    // handlers. The sheet and dialog callbacks later pass this captured value to the
    // ShoppingViewModel methods and to Toast.
    val context = LocalContext.current
    // The palette is read on each composition, and its most used colors are copied into locals.
    // The top bar, the cards, the bottom sheet and the dialog callbacks all take their colors from
    // these locals or from palette directly.
    val palette = glassPalette()
    val textPrimary = palette.textPrimary
    val textSecondary = palette.textSecondary
    val accentBlue = palette.accentBlue
    val accentGreen = palette.accentGreen
    val accentAmber = palette.accentAmber

    // Switches the first top-bar row between the title block and the search field. Hiding the
    // field through its close button also empties searchQuery, so the grouping drops its name
    // filter at the same time.
    var showSearchBar by remember { mutableStateOf(false) }
    
    // Intercepts the system back gesture for the whole screen and sends it to onBack, the same
    // callback the arrow button in the top bar uses.
    BackHandler { onBack() }
    
    // The Calendar instance is remembered, so the current month is read only on first composition
    // and seeds selectedMonth just once.
    val calendar = remember { Calendar.getInstance() }
    // Calendar.MONTH counts from 0, so adding 1 puts selectedMonth in the 1..12 range. Both
    // monthNames[selectedMonth - 1] and the month key rely on that range. The dropdown only ever
    // stores index + 1, so the value stays in range.
    var selectedMonth by remember { mutableStateOf(calendar.get(Calendar.MONTH) + 1) }
    // Seeded from the selectedYear parameter on first composition only, because remember has no
    // key. Later changes to the parameter do not reach this copy. The year field stores only input
    // that parses as an Int, so text that does not parse, including an empty field, leaves the
    // previous year in place.
    var selectedYearLocal by remember { mutableStateOf(selectedYear) }
    // Open state of the month DropdownMenu. Tapping the month surface sets it, and dismissing the
    // menu or choosing a month clears it.
    var expandedMonthDropdown by remember { mutableStateOf(false) }

    // Builds the key passed to the view model. %02d pads the month to two digits, so month 3 with
    // year Y becomes "03/Y". The key is recomputed on every recomposition from selectedMonth and
    // selectedYearLocal.
    val currentMonthYear = String.format("%02d/%d", selectedMonth, selectedYearLocal)
    // Holds an empty list until the flow emits, so the first frame shows the empty state and zero
    // totals. A new month or year produces a new key, and getItemsForMonth is collected again with
    // that key.
    val monthItems by viewModel.getItemsForMonth(currentMonthYear).collectAsState(initial = emptyList())

    // Currency formatter for the pt-BR locale, remembered so it is built once. It formats the
    // period total, each category total and each product amount.
    val brl = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    // Index i holds the name of month i + 1. The list supplies both the selector label and the
    // dropdown entries, whose clicks store index + 1.
    val monthNames = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")

    // Busca local para filtrar produtos específicos
    var searchQuery by remember { mutableStateOf("") }
    
    // Filtro de categoria exibida na grade superior
    var selectedCategoryFilter by remember { mutableStateOf<String?>(null) }

    // Estados para customização de produtos e categorias
    var productToChangeCategory by remember { mutableStateOf<ProductGroupInCategory?>(null) }
    // Never shown on screen. It is one of the keys of the categoriesData remember block, so
    // incrementing it after a category save or delete forces the grouping to run again. The
    // rebuild calls CategoryHelper.getCategory again for every item, even when monthItems is
    // unchanged.
    var categoryRefreshTrigger by remember { mutableStateOf(0) }
    
    // Estados para CRUD de Categorias
    var categoryToEdit by remember { mutableStateOf<CustomCategoryItem?>(null) }
    // True while the editor is open in create mode. If both this flag and categoryToEdit were set,
    // onSave would treat the action as a creation, because it tests this flag first. To keep the
    // two modes apart, the edit button clears this flag and every create button clears
    // categoryToEdit.
    var isCreatingNewCategory by remember { mutableStateOf(false) }
    // Name of the product whose picker sheet launched "+ Nova". After a successful creation,
    // onSave assigns this product to the new category. Every exit from the editor clears it.
    var categoryDialogPendingProduct by remember { mutableStateOf<String?>(null) }
    
    // Controle de expansão individual de categorias na tela principal (Mapa de Nome -> Expandido)
    val expandedCategories = remember { mutableStateMapOf<String, Boolean>() }

    // Processamento em memória das categorias e produtos
    val categoriesData = remember(monthItems, searchQuery, categoryRefreshTrigger) {
        // With no items the block returns an empty map. That map shows the empty-state box, no
        // category chips and a category count of zero.
        if (monthItems.isEmpty()) return@remember emptyMap<String, List<ProductGroupInCategory>>()
        
        // The query is trimmed and lowercased once, so the per-product check below is a
        // case-insensitive substring match. A blank query keeps every product.
        val queryLower = searchQuery.trim().lowercase()
        
        // Agrupa os produtos comprados por categoria
        val rawGrouped = monthItems.groupBy { item ->
            CategoryHelper.getCategory(item.name, item.category)
        }.mapValues { (catName, items) ->
            // Agrupa por nome dentro de cada categoria
            items.groupBy { it.name }.map { (prodName, prodItems) ->
                ProductGroupInCategory(
                    name = prodName,
                    totalSpent = prodItems.sumOf { it.totalPrice },
                    quantity = prodItems.sumOf { it.quantity },
                    currentCategory = catName
                )
            }.filter { g ->
                // Se houver uma busca ativa, filtra pelo nome do produto
                queryLower.isBlank() || g.name.lowercase().contains(queryLower)
            }.sortedByDescending { it.totalSpent }
        }

        // Items are grouped by CategoryHelper.getCategory(name, category), then by exact name
        // within each category. For each name, totalPrice and quantity are summed, and the group's
        // category name is kept. Example: two "Leite" entries of 5.00 and 3.50 with quantities 1
        // and 2 become one row of 8.50 with quantity 3. Rows are filtered by the query and sorted
        // by spend, highest first. groupBy keeps first-appearance order, so categories appear in
        // the order their first item comes in monthItems. Categories left with no rows after the
        // search are dropped.
        rawGrouped.filter { it.value.isNotEmpty() }
    }

    // Both totals come from monthItems rather than categoriesData, so they ignore the search
    // query. They are keyed on monthItems only.
    val totalMonthSpent = remember(monthItems) { monthItems.sumOf { it.totalPrice } }
    // Counts item entries, not units. Two entries of the same product count as 2, whatever their
    // quantities.
    val totalItemsCount = remember(monthItems) { monthItems.size }
    // Sums the units of the products grouped under "Outros". Because it reads the search-filtered
    // categoriesData, an active search can lower this count. A missing key gives 0, which hides
    // the warning banner.
    val outrosCount = remember(categoriesData) { categoriesData["Outros"]?.sumOf { it.quantity } ?: 0 }
    // A chosen category that the month or search no longer holds is dropped, so the list isn't
    // left blank.
    LaunchedEffect(categoriesData) {
        if (selectedCategoryFilter?.let { it !in categoriesData.keys } == true) selectedCategoryFilter = null
    }

    // The Scaffold's container is transparent, so the ambient background drawn by this wrapper
    // shows through behind the bars and the cards.
    AmbientGlassBackground {
        // The top bar stacks the title or search row above the month and year selectors. The
        // content slot receives the Scaffold insets as padding before adding its own.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The middle of this row depends on showSearchBar, but the back button stays
                    // visible in both modes.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Calls the same onBack that the BackHandler uses.
                        GlassIconButton(
                            icon = Icons.Filled.ArrowBack,
                            contentDescription = "Voltar",
                            tint = textPrimary,
                            onClick = onBack
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // In search mode the field takes the remaining width through weight(1f).
                        // Each keystroke updates searchQuery, a key of the grouping, so the cards
                        // are filtered again at once.
                        if (showSearchBar) {
                            OutlinedTextField(
                                value = searchQuery,
                                onValueChange = { searchQuery = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("Buscar produtos...", color = textSecondary) },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Closing hides the field and resets the query together. Hiding it
                            // alone would leave the filter applied with no visible field to change
                            // it.
                            GlassIconButton(
                                icon = Icons.Filled.Close,
                                contentDescription = "Fechar busca",
                                tint = textSecondary,
                                onClick = {
                                    showSearchBar = false
                                    searchQuery = ""
                                }
                            )
                        } else {
                            // weight(1f) lets the title block take the free width, which pushes
                            // the search and add buttons to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Categorias",
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = textPrimary
                                )
                                Text(
                                    text = "Análise por departamento",
                                    fontSize = 12.sp,
                                    color = textSecondary
                                )
                            }
                            // Only switches to search mode. searchQuery keeps whatever value it
                            // has, which is empty after the last close.
                            GlassIconButton(
                                icon = Icons.Filled.Search,
                                contentDescription = "Pesquisar",
                                tint = accentBlue,
                                onClick = { showSearchBar = true }
                            )
                            // The add button that follows sets categoryToEdit to null before
                            // raising isCreatingNewCategory. CategoryEditorDialog therefore
                            // receives no initial item, starts with a blank name, and shows the
                            // create title and icon.
                            Spacer(modifier = Modifier.width(8.dp))
                            // Atalho para criar uma nova categoria
                            GlassIconButton(
                                icon = Icons.Filled.Add,
                                contentDescription = "Nova Categoria",
                                tint = accentBlue,
                                onClick = {
                                    categoryToEdit = null
                                    isCreatingNewCategory = true
                                }
                            )
                        }
                    }

                    // Seletores de Mês e Ano
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Mês
                        Box(modifier = Modifier.weight(1f)) {
                            // The whole surface is clickable and opens the dropdown. The
                            // DropdownMenu is placed in the same Box, so it anchors to this
                            // surface.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { expandedMonthDropdown = true },
                                shape = RoundedCornerShape(12.dp),
                                color = palette.inputBg,
                                border = BorderStroke(1.dp, palette.specularEnd)
                            ) {
                                // selectedMonth stays within 1..12, so the index selectedMonth - 1
                                // always falls inside monthNames.
                                Text(
                                    text = monthNames[selectedMonth - 1],
                                    color = textPrimary,
                                    fontSize = 13.sp,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp)
                                )
                            }
                            // The menu background is chosen by palette.isDark. The bottom sheet
                            // container uses the same pair of colors.
                            DropdownMenu(
                                expanded = expandedMonthDropdown,
                                onDismissRequest = { expandedMonthDropdown = false },
                                modifier = Modifier.background(Color(if (palette.isDark) 0xFF0E1729 else 0xFFF6F9FF))
                            ) {
                                // Choosing the entry at index i stores month i + 1 and closes the
                                // menu. The new month changes currentMonthYear, and with it the
                                // items that are collected.
                                monthNames.forEachIndexed { index, name ->
                                    DropdownMenuItem(
                                        text = { Text(name, color = textPrimary, fontSize = 13.sp) },
                                        onClick = {
                                            selectedMonth = index + 1
                                            expandedMonthDropdown = false
                                        }
                                    )
                                }
                            }
                        }
                        // Ano
                        OutlinedTextField(
                            value = selectedYearLocal.toString(),
                            onValueChange = { v ->
                                val parsed = v.toIntOrNull()
                                if (parsed != null) selectedYearLocal = parsed
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Ano", color = textSecondary) },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Card de Resumo Estatístico das categorias do período
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    contentPadding = PaddingValues(20.dp)
                ) {
                    // The title sits above a row with three figures: total spent, item entries and
                    // visible categories.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        Text(
                            text = "Resumo do período",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = textSecondary,
                            letterSpacing = 1.2.sp
                        )
                        
                        // Colunas de amostragem
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceAround
                        ) {
                            // Total of totalPrice over every item in the month, formatted as BRL.
                            // It is not affected by the search.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(brl.format(totalMonthSpent), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = textPrimary)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Total mensal", fontSize = 10.sp, color = textSecondary)
                            }
                            
                            // Shows totalItemsCount, which counts item entries, not summed
                            // quantities.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$totalItemsCount", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = accentAmber)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Itens totais", fontSize = 10.sp, color = textSecondary)
                            }

                            // Shows categoriesData.size, which counts only categories that still
                            // have at least one product matching the search.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("${categoriesData.size}", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = accentGreen)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Categorias", fontSize = 10.sp, color = textSecondary)
                            }
                        }
                    }
                }

                // Aviso de produtos ainda sem categoria definida
                if (outrosCount > 0) {
                    // Shown only when the "Outros" group has at least one unit. The text reports
                    // outrosCount, a sum of quantities, and points to tapping a product, which
                    // opens the picker sheet.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = accentAmber.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, accentAmber.copy(alpha = 0.4f))
                    ) {
                        Text(
                            text = "$outrosCount itens em 'Outros'. Toque em um produto para definir a categoria.",
                            color = accentAmber,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }

                // Filtro de Categoria Rápida
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "Todas" chip is highlighted when no category filter is set. Tapping it
                    // clears the filter.
                    val allSelected = selectedCategoryFilter == null
                    Surface(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { selectedCategoryFilter = null },
                        shape = RoundedCornerShape(12.dp),
                        color = if (allSelected) accentBlue.copy(alpha = 0.2f) else Color.Transparent,
                        border = BorderStroke(1.dp, if (allSelected) accentBlue else textSecondary.copy(alpha = 0.3f))
                    ) {
                        Text(
                            text = "Todas",
                            color = if (allSelected) accentBlue else textPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                    // One chip per key of categoriesData, in the same order as the cards below.
                    // Tapping the selected chip clears the filter, and tapping another chip
                    // replaces it, so at most one category is filtered at a time.
                    categoriesData.keys.forEach { cat ->
                        val isSelected = selectedCategoryFilter == cat
                        Surface(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    selectedCategoryFilter = if (selectedCategoryFilter == cat) null else cat
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isSelected) accentBlue.copy(alpha = 0.2f) else Color.Transparent,
                            border = BorderStroke(1.dp, if (isSelected) accentBlue else textSecondary.copy(alpha = 0.3f))
                        ) {
                            // The chip label puts the CategoryHelper emoji before the category
                            // name, matching the emoji shown on that category's card.
                            Text(
                                text = "${CategoryHelper.getCategoryEmoji(cat)} $cat",
                                color = if (isSelected) accentBlue else textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                            )
                        }
                    }
                }

                // Listas de Categorias e Produtos
                if (categoriesData.isEmpty()) {
                    // Shown whenever categoriesData is empty, either because the month has no
                    // items or because the search matched nothing. The message is chosen by
                    // whether searchQuery is blank.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 64.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🗂️", fontSize = 42.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                if (searchQuery.isBlank()) "Nenhum produto encontrado" else "Nenhum resultado para \"$searchQuery\"",
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp,
                                color = textPrimary
                            )
                            Text("Tente selecionar outro período ou alterar o filtro de busca.", fontSize = 11.sp, color = textSecondary)
                        }
                    }
                } else {
                    // Cards follow the order of categoriesData. The filter check only hides cards
                    // that do not match, so the stats above and the chip list still cover every
                    // category.
                    categoriesData.forEach { (catName, products) ->
                        if (selectedCategoryFilter == null || selectedCategoryFilter == catName) {
                            // A missing key counts as collapsed, so every card starts closed. The
                            // map is remembered without a key, so expansion is kept per category
                            // name across month changes and searches.
                            val isExpanded = expandedCategories[catName] == true
                            // Color and emoji are looked up by name on each composition. The
                            // pencil passes these same values into the editor as its starting
                            // values.
                            val catColor = CategoryHelper.getCategoryColor(catName)
                            val catEmoji = CategoryHelper.getCategoryEmoji(catName)
                            // Sum of the rows shown under this category, so it reflects the search
                            // filter and may be lower than the category's full monthly spend.
                            val totalCatSpent = products.sumOf { it.totalSpent }

                            // Zero padding lets the clickable header row reach the card edges. The
                            // header and the product list add their own padding.
                            GlassSurface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(20.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                // Tapping the header writes the opposite of isExpanded into
                                // expandedCategories. isExpanded is read during composition, and
                                // the map change recomposes the card, so the value stays current
                                // on the next tap.
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // Cabeçalho do Card de categoria
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { expandedCategories[catName] = !isExpanded }
                                            .padding(16.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.SpaceBetween
                                    ) {
                                        // weight(1f) gives the icon and titles the free width,
                                        // keeping the total, the pencil and the arrow against the
                                        // right edge.
                                        Row(
                                            verticalAlignment = Alignment.CenterVertically,
                                            modifier = Modifier.weight(1f)
                                        ) {
                                            // Ícone circular colorido
                                            Box(
                                                contentAlignment = Alignment.Center,
                                                modifier = Modifier
                                                    .size(48.dp)
                                                    .clip(CircleShape)
                                                    .background(catColor.copy(alpha = 0.15f))
                                            ) {
                                                // Emoji drawn inside a circle filled with the
                                                // category color at low alpha.
                                                Text(
                                                    text = catEmoji,
                                                    fontSize = 24.sp
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(12.dp))
                                            Column {
                                                Text(
                                                    text = catName,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    fontSize = 15.sp,
                                                    color = textPrimary
                                                )
                                                // products.size counts distinct product names left
                                                // after the search filter, not units or entries.
                                                Text(
                                                    text = "${products.size} itens distintos",
                                                    fontSize = 10.sp,
                                                    color = textSecondary
                                                )
                                            }
                                        }
                                        // The right side holds the category total, the edit pencil
                                        // and the expand arrow.
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // The pencil after this total clears
                                            // isCreatingNewCategory and sets categoryToEdit to a
                                            // CustomCategoryItem built from the card's name, emoji
                                            // and color, custom when CategoryHelper says so. For a
                                            // default category the editor disables the name field
                                            // and receives no delete action. The color is masked
                                            // with 0xFFFFFF to drop alpha before hex formatting, so
                                            // an ARGB value of 0xFF3366CC becomes "#3366CC".
                                            Text(
                                                text = brl.format(totalCatSpent),
                                                fontWeight = FontWeight.ExtraBold,
                                                fontSize = 14.sp,
                                                color = textPrimary
                                            )
                                            
                                            // Botão de edição da Categoria (Lápis)
                                            GlassIconButton(
                                                icon = Icons.Filled.Edit,
                                                contentDescription = "Editar Categoria",
                                                size = 32.dp,
                                                tint = textSecondary,
                                                onClick = { 
                                                    isCreatingNewCategory = false
                                                    categoryToEdit = CustomCategoryItem(
                                                        name = catName,
                                                        emoji = catEmoji,
                                                        colorHex = String.format("#%06X", 0xFFFFFF and catColor.toArgb()),
                                                        isCustom = CategoryHelper.isCustomCategory(catName)
                                                    )
                                                }
                                            )
                                            
                                            // The arrow turns 90 degrees when the card is expanded
                                            // and stays level when collapsed. It has no click of
                                            // its own; the whole header row handles taps.
                                            Icon(
                                                imageVector = Icons.Filled.KeyboardArrowRight,
                                                contentDescription = null,
                                                tint = textSecondary,
                                                modifier = Modifier
                                                    .padding(start = 4.dp)
                                                    .size(20.dp)
                                                    .rotate(if (isExpanded) 90f else 0f)
                                            )
                                        }
                                    }
                                    
                                    // Listagem de produtos dentro da categoria expandida
                                    AnimatedVisibility(visible = isExpanded) {
                                        // Products appear in descending spend order from
                                        // categoriesData and are numbered from 1 by their position
                                        // in that list.
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 16.dp, vertical = 4.dp)
                                                .padding(bottom = 12.dp),
                                            verticalArrangement = Arrangement.spacedBy(1.dp)
                                        ) {
                                            // Tapping a row stores that product group in
                                            // productToChangeCategory, which opens the picker
                                            // sheet composed after the Scaffold.
                                            products.forEachIndexed { index, product ->
                                                Row(
                                                    modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clip(RoundedCornerShape(12.dp))
                                                        .background(textSecondary.copy(alpha = 0.08f))
                                                        .clickable { 
                                                            productToChangeCategory = product 
                                                        }
                                                        .padding(vertical = 12.dp, horizontal = 14.dp),
                                                    verticalAlignment = Alignment.CenterVertically,
                                                    horizontalArrangement = Arrangement.SpaceBetween
                                                ) {
                                                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                                        Text(
                                                            text = "${index + 1}.",
                                                            fontWeight = FontWeight.Bold,
                                                            fontSize = 11.sp,
                                                            color = textSecondary,
                                                            textAlign = TextAlign.Center,
                                                            modifier = Modifier.width(24.dp)
                                                        )
                                                        // maxLines = 1 with weight(1f) cuts long names so
                                                        // the quantity badge and amount keep their space.
                                                        Text(
                                                            text = product.name,
                                                            fontWeight = FontWeight.Medium,
                                                            fontSize = 13.sp,
                                                            color = textPrimary,
                                                            maxLines = 1,
                                                            modifier = Modifier.weight(1f)
                                                        )
                                                    }
                                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                                        // Shows the summed quantity of every entry with this
                                                        // name in the month.
                                                        Text(
                                                            text = "${product.quantity} un",
                                                            fontWeight = FontWeight.SemiBold,
                                                            fontSize = 11.sp,
                                                            color = textSecondary,
                                                            modifier = Modifier
                                                                .clip(RoundedCornerShape(6.dp))
                                                                .background(textSecondary.copy(alpha = 0.12f))
                                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                                        )
                                                        Spacer(modifier = Modifier.width(10.dp))
                                                        // Summed totalPrice for this product name, the same
                                                        // value used to sort the rows.
                                                        Text(
                                                            text = brl.format(product.totalSpent),
                                                            fontWeight = FontWeight.Bold,
                                                            fontSize = 12.sp,
                                                            color = textPrimary
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Diálogo Modal para redefinir a categoria de um produto
    if (productToChangeCategory != null) {
        // The enclosing check guarantees a non-null value. The local copy is what the sheet's
        // lambdas capture, so they still have the product after productToChangeCategory is cleared
        // during the same click.
        val selectedProduct = productToChangeCategory!!
        // Dismissing the sheet by swiping or tapping outside only clears the selection; no
        // category changes.
        ModalBottomSheet(
            onDismissRequest = { productToChangeCategory = null },
            containerColor = Color(if (palette.isDark) 0xFF0E1729 else 0xFFF6F9FF),
            contentColor = textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(accentBlue.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Filled.Category, null, tint = accentBlue, modifier = Modifier.size(20.dp))
                    }
                    Column {
                        Text(
                            "Definir Categoria",
                            fontWeight = FontWeight.Bold,
                            color = textPrimary,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            "Selecione a categoria correta para este produto",
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Identificação do produto em Edição
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = 0.dp,
                    contentPadding = PaddingValues(12.dp)
                ) {
                    // currentCategory is the group the product was placed in by
                    // CategoryHelper.getCategory when categoriesData was built.
                    Column {
                        Text("PRODUTO SELECIONADO", fontSize = 9.sp, fontWeight = FontWeight.Bold, color = textSecondary)
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(selectedProduct.name, fontWeight = FontWeight.Bold, color = textPrimary, fontSize = 15.sp)
                        Spacer(modifier = Modifier.height(2.dp))
                        Text("Categoria atual: ${selectedProduct.currentCategory}", fontSize = 11.sp, color = accentAmber)
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text("Escolha a nova categoria:", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = textPrimary)

                Spacer(modifier = Modifier.height(8.dp))

                // Listagem em Grid Wrap
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lists every category returned by CategoryHelper.getAllCategories. The
                    // product's current category is highlighted through a case-insensitive name
                    // match.
                    CategoryHelper.getAllCategories().forEach { cat ->
                        val isSelected = cat.equals(selectedProduct.currentCategory, ignoreCase = true)
                        val catColor = CategoryHelper.getCategoryColor(cat)
                        val catEmoji = CategoryHelper.getCategoryEmoji(cat)
                        
                        // The selected chip gets the category color as fill, a thicker border and
                        // bold text. The others use the palette chip background.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (isSelected) catColor.copy(alpha = 0.3f) else palette.chipBg,
                            border = BorderStroke(
                                if (isSelected) 1.5.dp else 1.dp, 
                                if (isSelected) catColor else palette.specularEnd
                            ),
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // A pick applies at once: the view model receives the product
                                    // name and the chosen category, and the sheet closes. Tapping
                                    // the highlighted current category makes the same call.
                                    viewModel.updateProductCategory(context, selectedProduct.name, cat)
                                    productToChangeCategory = null
                                }
                        ) {
                            Text(
                                text = "$catEmoji $cat",
                                color = if (isSelected) catColor else textPrimary,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                            )
                        }
                    }

                    // Botão de atalho para criar uma nova categoria customizada em seguida
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = accentBlue.copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, accentBlue.copy(alpha = 0.45f)),
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // "+ Nova" records the product name and opens the editor in create
                                // mode. productToChangeCategory is not cleared here, so the sheet
                                // stays composed under the editor until a save or a dismiss.
                                categoryDialogPendingProduct = selectedProduct.name
                                categoryToEdit = null
                                isCreatingNewCategory = true
                            }
                    ) {
                        Text(
                            text = "+ Nova",
                            color = accentBlue,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)
                        )
                    }
                }
                
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Diálogo de Edição/Criação de Categoria
    if (isCreatingNewCategory || categoryToEdit != null) {
        // The editor is composed while either mode is active. Closing removes it from composition,
        // which discards its remembered fields, so each opening starts again from initialItem.
        CategoryEditorDialog(
            initialItem = categoryToEdit,
            onDismiss = { 
                isCreatingNewCategory = false
                categoryToEdit = null
                categoryDialogPendingProduct = null
            },
            onSave = { name, emoji, colorHex ->
                if (isCreatingNewCategory) {
                    // Cria a nova categoria
                    val added = viewModel.addCustomCategory(context, name, emoji, colorHex)
                    // A false result is reported as a duplicate name. Either way, the state resets
                    // after this branch close the editor.
                    if (added) {
                        Toast.makeText(context, "Categoria '$name' criada com sucesso!", Toast.LENGTH_SHORT).show()
                        
                        // Se estávamos em fluxo de classificação de produto, atualiza o produto agora!
                        if (categoryDialogPendingProduct != null) {
                            // Assigns the pending product to the new category name. Clearing
                            // productToChangeCategory afterward closes the picker sheet that
                            // stayed open under the editor.
                            viewModel.updateProductCategory(context, categoryDialogPendingProduct!!, name)
                            Toast.makeText(context, "✅ '$categoryDialogPendingProduct' classificado como $name!", Toast.LENGTH_SHORT).show()
                            
                            productToChangeCategory = null // Fecha o seletor
                        }
                    } else {
                        Toast.makeText(context, "Já existe uma categoria com este nome.", Toast.LENGTH_SHORT).show()
                    }
                } else if (categoryToEdit != null) {
                    // Atualiza a categoria existente
                    viewModel.updateCategory(context, categoryToEdit!!.name, name, emoji, colorHex)
                    // The original name from categoryToEdit is passed together with the edited
                    // values. For a default category the name field is disabled, so both names
                    // are equal; a custom one may be renamed.
                    Toast.makeText(context, "Categoria atualizada com sucesso!", Toast.LENGTH_SHORT).show()
                }
                
                categoryRefreshTrigger++ // Atualiza a tela
                isCreatingNewCategory = false
                categoryToEdit = null
                categoryDialogPendingProduct = null
            },
            onDelete = if (categoryToEdit?.isCustom == true) {
                {
                    // The name is read before categoryToEdit is cleared below, because both the
                    // delete call and the toast need it.
                    val targetName = categoryToEdit!!.name
                    viewModel.deleteCustomCategory(context, targetName)
                    Toast.makeText(context, "Categoria '$targetName' excluída. Produtos movidos para 'Outros'.", Toast.LENGTH_SHORT).show()
                    // Applies the same refresh and reset as a save: the grouping is rebuilt, and
                    // the editor closes because both mode flags end up cleared.
                    categoryRefreshTrigger++
                    isCreatingNewCategory = false
                    categoryToEdit = null
                    categoryDialogPendingProduct = null
                }
            } else null
        )
    }
}

/**
 * Diálogo Customizado para Criar ou Editar uma Categoria (Glassmorphism).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CategoryEditorDialog(
    initialItem: CustomCategoryItem?,
    onDismiss: () -> Unit,
    onSave: (String, String, String) -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // Colors for the form come from the palette, read again here because this dialog can be
    // composed outside CategoriesScreen's locals.
    val palette = glassPalette()
    val textPrimary = palette.textPrimary
    val textSecondary = palette.textSecondary
    val accentBlue = palette.accentBlue
    
    // The fields are seeded from initialItem only on first composition. Create mode starts with an
    // empty name, a preset emoji and a preset color string.
    var nameVal by remember { mutableStateOf(initialItem?.name ?: "") }
    var emojiVal by remember { mutableStateOf(initialItem?.emoji ?: "🛍️") }
    var colorHexVal by remember { mutableStateOf(initialItem?.colorHex ?: "#3B82F6") }
    // customEmojiText holds the raw text of the emoji field, kept apart from emojiVal. This lets a
    // preset pick empty the field while keeping the chosen emoji.
    var customEmojiText by remember { mutableStateOf("") }
    // Opens a nested confirmation GlassDialog. The main editor stays composed while it is shown.
    var showDeleteConfirmation by remember { mutableStateOf(false) }

    // Parsed again only when colorHexVal changes. AndroidColor.parseColor throws
    // IllegalArgumentException on strings it cannot read, and the catch substitutes a fixed color,
    // so the preview and the selected-emoji highlight always have a color.
    val parsedColor = remember(colorHexVal) {
        try {
            Color(AndroidColor.parseColor(colorHexVal))
        } catch (e: Exception) {
            Color(0xFF38BDF8)
        }
    }

    // Reached only through the delete icon, which appears only when onDelete is non-null.
    if (showDeleteConfirmation) {
        GlassDialog(
            onDismiss = { showDeleteConfirmation = false },
            icon = Icons.Filled.Delete,
            iconTint = Color(0xFFEF4444),
            title = "Excluir Categoria?",
            content = {
                Text(
                    text = "Tem certeza que deseja excluir a categoria '${initialItem?.name}'?\n\nOs produtos associados a ela serão automaticamente transferidos para 'Outros'.",
                    color = textSecondary,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel closes only the confirmation and leaves the editor open with its
                    // edits intact.
                    TextButton(onClick = { showDeleteConfirmation = false }) {
                        Text("Cancelar", color = textSecondary)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Runs onDelete and then hides the confirmation. In CategoriesScreen, onDelete
                    // clears categoryToEdit, which removes this whole dialog from composition.
                    GlassGradientButton(
                        text = "Excluir",
                        onClick = {
                            onDelete?.invoke()
                            showDeleteConfirmation = false
                        },
                        colors = listOf(Color(0xFFEF4444), Color(0xFFDC2626)),
                        height = 40.dp
                    )
                }
            }
        )
    }

    // The title and icon depend only on whether initialItem is null. The form column below has a
    // fixed height and its own scroll, so the action row under it stays visible however long the
    // emoji and color grids grow.
    GlassDialog(
        onDismiss = onDismiss,
        icon = if (initialItem == null) Icons.Filled.Add else Icons.Filled.Edit,
        iconTint = accentBlue,
        title = if (initialItem == null) "Nova Categoria" else "Personalizar Categoria",
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Preview de categoria
                Text("PRÉ-VISUALIZAÇÃO", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = textSecondary)
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = 0.dp,
                    contentPadding = PaddingValues(14.dp)
                ) {
                    // Combines the current emoji and name in parsedColor, so the preview follows
                    // every edit as it is made.
                    Text(
                        text = "$emojiVal $nameVal",
                        color = parsedColor,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }

                // Campo Nome (se desativado, obriga exibir aviso de que categorias default não mudam nomes)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Nome", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    // Editable when creating or when the item is custom. Characters capitalization
                    // is only a keyboard hint, so lowercase text that is typed or pasted is stored
                    // as entered.
                    OutlinedTextField(
                        value = nameVal,
                        onValueChange = { nameVal = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = initialItem == null || initialItem.isCustom,
                        placeholder = { Text("Nome da categoria", color = textSecondary) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            disabledTextColor = textSecondary,
                            focusedContainerColor = palette.inputBg,
                            unfocusedContainerColor = palette.inputBg,
                            disabledContainerColor = palette.chipBg,
                            focusedBorderColor = accentBlue,
                            unfocusedBorderColor = palette.specularEnd,
                            disabledBorderColor = palette.specularEnd.copy(alpha = 0.5f)
                        )
                    )
                    // The notice appears only for an existing item that is not custom, the same
                    // condition that disables the name field.
                    if (initialItem != null && !initialItem.isCustom) {
                        Text(
                            text = "ℹ️ Categorias padrão não podem ter o nome alterado, apenas o ícone e a cor.",
                            color = textSecondary,
                            fontSize = 11.sp
                        )
                    }
                }

                // Seletor de Ícone (Emoji)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Ícone (Emoji)", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    // Any non-blank text replaces emojiVal, whether or not it is a single emoji.
                    // Clearing the field leaves the last emoji in place rather than resetting it.
                    OutlinedTextField(
                        value = customEmojiText,
                        onValueChange = {
                            customEmojiText = it
                            if (it.isNotBlank()) emojiVal = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Digite um emoji", color = textSecondary) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedContainerColor = palette.inputBg,
                            unfocusedContainerColor = palette.inputBg,
                            focusedBorderColor = accentBlue,
                            unfocusedBorderColor = palette.specularEnd
                        )
                    )
                    
                    Text("Sugestões de emojis:", color = textSecondary, fontSize = 11.sp)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Presets come from CategoryHelper.PRESET_EMOJIS. One is highlighted when
                        // it exactly equals emojiVal. Tapping it stores the emoji and empties the
                        // text field, so stale typed text does not sit beside the new choice.
                        CategoryHelper.PRESET_EMOJIS.forEach { emoji ->
                            val isSelected = emojiVal == emoji
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(if (isSelected) parsedColor.copy(alpha = 0.3f) else palette.chipBg)
                                    .clickable {
                                        emojiVal = emoji
                                        customEmojiText = ""
                                    }
                            ) {
                                Text(emoji, fontSize = 18.sp)
                            }
                        }
                    }
                }

                // Seletor de Cores
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Cor", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = textPrimary)
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each preset string is parsed for its swatch, and one that cannot be
                        // parsed is drawn gray. The selection check ignores case, so a stored
                        // "#aabbcc" still marks a preset "#AABBCC" as selected.
                        CategoryHelper.PRESET_COLORS.forEach { colorStr ->
                            val swatchColor = try {
                                Color(AndroidColor.parseColor(colorStr))
                            } catch (e: Exception) {
                                Color.Gray
                            }
                            val isSelected = colorHexVal.equals(colorStr, ignoreCase = true)
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(swatchColor)
                                    .clickable { colorHexVal = colorStr }
                            ) {
                                // A white check marks the swatch matching colorHexVal. If the
                                // stored string matches no preset, no swatch is marked.
                                if (isSelected) {
                                    Icon(
                                        imageVector = Icons.Filled.Check,
                                        contentDescription = null,
                                        tint = Color.White,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Botões de ação
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The delete icon exists only when onDelete was supplied. It opens the
                    // confirmation instead of deleting directly.
                    if (onDelete != null) {
                        GlassIconButton(
                            icon = Icons.Filled.Delete,
                            contentDescription = "Excluir Categoria",
                            onClick = { showDeleteConfirmation = true },
                            tint = Color(0xFFEF4444),
                            size = 38.dp
                        )
                    }
                    // Cancel calls onDismiss, which in CategoriesScreen clears both modes and the
                    // pending product without saving anything.
                    TextButton(onClick = onDismiss) {
                        Text("Cancelar", color = textSecondary)
                    }
                }

                // Sends the name, emoji and color exactly as they stand, without trimming. The
                // button is disabled while the name is empty or only whitespace, so onSave never
                // receives a blank name. Duplicate names are left to the caller to detect.
                GlassGradientButton(
                    text = "Salvar",
                    onClick = {
                        onSave(nameVal, emojiVal, colorHexVal)
                    },
                    colors = listOf(accentBlue, MaterialTheme.colorScheme.primary),
                    height = 42.dp,
                    enabled = nameVal.isNotBlank()
                )
            }
        }
    )
}
