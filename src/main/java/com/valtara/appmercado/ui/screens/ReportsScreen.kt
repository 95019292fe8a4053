package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.flow.flowOf
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * This screen shows the spending report for one month of selectedYear, starting at the current
 * calendar month. Each detail sheet opens while its nullable state is non-null and closes when it
 * is set back to null. onSessionClick receives the id of the tapped session.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    viewModel: ShoppingViewModel,
    selectedYear: Int,
    onBack: () -> Unit,
    onSessionClick: (Long) -> Unit = {}
) {
    val calendar = remember { Calendar.getInstance() }
    // The month is 1-based (1..12) because Calendar.MONTH is 0-based. Every month name lookup
    // subtracts 1.
    var currentMonthIndex by remember { mutableIntStateOf(calendar.get(Calendar.MONTH) + 1) }
    var showMonthMenu by remember { mutableStateOf(false) }
    
    // This is the month key in "MM/yyyy" form with a zero-padded month, so month 3 becomes "03/"
    // followed by the year. Sessions are matched to it by plain string equality, so it must match
    // the stored monthYear format exactly.
    val monthYear = String.format("%02d/%d", currentMonthIndex, selectedYear)
    val highestCostProductsFlow = viewModel.getHighestCostProductsForMonth(monthYear)
    // Until the first emission, the list is empty, so the fallback total is 0.0.
    val highestCostProducts by highestCostProductsFlow.collectAsState(initial = emptyList())
    
    val previousMonthTotalFlow = viewModel.getPreviousMonthTotal(monthYear)
    // The initial 0.0 keeps momDiff at 0 and hides the trend row until the first real value is
    // emitted.
    val previousMonthTotal by previousMonthTotalFlow.collectAsState(initial = 0.0)

    // collectAsState() with no initial value only exists on StateFlow, so getAllSessions must
    // return one.
    val allSessions by viewModel.getAllSessions().collectAsState()

    val filteredSessions = allSessions.filter { it.monthYear == monthYear }
    
    // When the month has sessions, the total is their sum. Otherwise it falls back to the sum of
    // the ranked products, and it is 0.0 when both are empty.
    val totalMonthlySpending = if (filteredSessions.isNotEmpty()) {
        filteredSessions.sumOf { it.totalAmount }
    } else {
        highestCostProducts.sumOf { it.totalSpent }
    }

    // Sessions are grouped by trimmed establishment name, so " Loja" and "Loja" merge but
    // differently cased names stay apart. A null or blank name goes under "Mercado não informado".
    // Groups are ordered by visit count, then by total spent, both descending, and each group's
    // sessions are newest first.
    val establishmentReports = remember(filteredSessions) {
        filteredSessions
            .groupBy { session ->
                session.establishmentName?.trim()?.takeIf { it.isNotBlank() } ?: "Mercado não informado"
            }
            .map { (name, sessions) ->
                EstablishmentReport(
                    name,
                    sessions.size,
                    sessions.sumOf { it.totalAmount },
                    sessions.sortedByDescending { it.timestamp }
                )
            }
            .sortedWith(compareByDescending<EstablishmentReport> { it.visitCount }.thenByDescending { it.totalSpent })
    }
    
    val monthNames = listOf("Jan", "Fev", "Mar", "Abr", "Mai", "Jun", "Jul", "Ago", "Set", "Out", "Nov", "Dez")
    // currentMonthIndex is 1-based, so the previous month's 0-based index is currentMonthIndex -
    // 2. January wraps to index 11 ("Dez"), and March (3) gives index 1 ("Fev").
    val previousMonthName = monthNames[ if (currentMonthIndex == 1) 11 else currentMonthIndex - 2 ]

    // This is the month-over-month change in percent. It stays 0.0 while the previous total is 0
    // to avoid dividing by zero. A current total of 150 against 120 gives +25.0, and 90 against
    // 120 gives -25.0.
    val momDiff = if (previousMonthTotal > 0) ((totalMonthlySpending - previousMonthTotal) / previousMonthTotal) * 100 else 0.0

    val monthNamesFull = listOf(
        "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
        "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"
    )

    // Currency is always formatted for pt-BR, whatever the device locale is.
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }

    // Estados de Detalhamento
    var selectedProductHistoryId by remember { mutableStateOf<String?>(null) }
    // false means the price history covers all time, and true limits it to the selected month.
    var isMonthlyTrend by remember { mutableStateOf(false) }
    var historyDossierProduct by remember { mutableStateOf<String?>(null) }
    var selectedEstablishmentReport by remember { mutableStateOf<EstablishmentReport?>(null) }
    var showProductRename by remember { mutableStateOf(false) }
    var renameInputName by remember { mutableStateOf("") }

    // Sugestões de produtos só são carregadas enquanto a busca está visível
    val internalProductsFlow = remember(showProductRename) { 
        if (showProductRename) viewModel.getProductSuggestions() else flowOf(emptyList()) 
    }
    val internalProducts by internalProductsFlow.collectAsState(initial = emptyList())
    
    // Estados para Unificação/Padronização
    var productToUnify by remember { mutableStateOf<String?>(null) }

    // The raw product list is only loaded while the unify sheet is open. Keying the remember on
    // productToUnify keeps the same flow across recompositions.
    val rawProductsFlow = remember(productToUnify) {
        if (productToUnify != null) viewModel.getRawProductSuggestions() else flowOf(emptyList())
    }
    val rawProducts by rawProductsFlow.collectAsState(initial = emptyList())

    // Aliases are loaded only while the unify sheet is open, just like the raw product list.
    val aliasesFlow = remember(productToUnify) {
        if (productToUnify != null) viewModel.getAllProductAliases() else flowOf(emptyList())
    }
    val aliasesList by aliasesFlow.collectAsState(initial = emptyList())

    val categoryDetailItemsFlow = viewModel.getItemsForMonth(monthYear)
    val categoryDetailItemsList by categoryDetailItemsFlow.collectAsState(initial = emptyList())

    var selectedCategoryDetailData by remember { mutableStateOf<CategoryDetailData?>(null) }

    // Seleciona o primeiro produto do ranking para o histórico de preços
    LaunchedEffect(highestCostProducts) {
        // The first ranked product is picked only while nothing is selected, so a product the user
        // chose stays selected when the ranking or the month changes.
        if (selectedProductHistoryId == null && highestCostProducts.isNotEmpty()) {
            selectedProductHistoryId = highestCostProducts.firstOrNull()?.name
        }
    }

    // Monthly mode limits the price history to monthYear, while the default mode covers the
    // product's whole history. With no product selected, the list is empty.
    val trendProductsFlow = selectedProductHistoryId?.let { productName ->
        if (isMonthlyTrend) viewModel.getPriceHistoryForMonth(productName, monthYear)
        else viewModel.getPriceHistory(productName)
    } ?: flowOf(emptyList())
    val trendProducts by trendProductsFlow.collectAsState(initial = emptyList())

    // The basket analysis opens on the VILOES tab.
    var selectedBasketTab by remember { mutableStateOf(BasketAnalysisTab.VILOES) }

    // There is one entry per month of selectedYear, 12 in all, with months without sessions at
    // 0.0. currentMonthIndex is a key because it drives each entry's selected flag.
    val monthlyEvolution = remember(allSessions, selectedYear, currentMonthIndex) {
        (1..12).map { m ->
            val mYear = String.format("%02d/%d", m, selectedYear)
            val total = allSessions.filter { it.monthYear == mYear }.sumOf { it.totalAmount }
            MonthlyData(
                m,
                monthNames[m - 1],
                total,
                m == currentMonthIndex
            )
        }
    }

    // The day is set to 1 before getActualMaximum so that a lenient Calendar cannot roll over. If
    // today were the 31st and MONTH were set to February, the leftover day would spill into March.
    // With the day fixed, February of a leap year gives 29 and April gives 30.
    val daysInCurrentMonth = remember(currentMonthIndex, selectedYear) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, selectedYear)
        cal.set(Calendar.MONTH, currentMonthIndex - 1)
        // See above for why the day is reset before the maximum is read.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    // The selection is keyed on month and year, so switching either one clears the selected day.
    var selectedDay by remember(currentMonthIndex, selectedYear) { mutableStateOf<Int?>(null) }
    val today = remember { Calendar.getInstance() }
    // Today is highlighted only when the selected month and year are the current ones; otherwise
    // this is null.
    val todayDay = if (currentMonthIndex == today.get(Calendar.MONTH) + 1 && selectedYear == today.get(Calendar.YEAR))
        today.get(Calendar.DAY_OF_MONTH)
    else null

    // Sessions are bucketed by the day of month of their timestamp, in the device's default time
    // zone. Days with no session get total 0.0 and count 0. The result always has exactly
    // daysInCurrentMonth entries, numbered from 1.
    val dailyEvolution = remember(filteredSessions, daysInCurrentMonth, selectedDay, todayDay) {
        val cal = Calendar.getInstance()
        val dayTotals = mutableMapOf<Int, Double>()
        val dayCounts = mutableMapOf<Int, Int>()
        filteredSessions.forEach { session ->
            cal.timeInMillis = session.timestamp
            val day = cal.get(Calendar.DAY_OF_MONTH)
            dayTotals[day] = (dayTotals[day] ?: 0.0) + session.totalAmount
            dayCounts[day] = (dayCounts[day] ?: 0) + 1
        }
        (1..daysInCurrentMonth).map { day ->
            DailyData(
                day,
                String.format("%02d", day),
                dayTotals[day] ?: 0.0,
                dayCounts[day] ?: 0,
                selectedDay != null && day == selectedDay,
                todayDay != null && day == todayDay,
            )
        }
    }

    val reportPalette = glassPalette()
    // The sheet and menu background uses a fixed color per theme rather than a palette entry.
    val cardDark = Color(if (reportPalette.isDark) 0xFF0E1729 else 0xFFF6FAFF)
    val cardDarkVariant = reportPalette.chipBg
    val textPrimary = reportPalette.textPrimary
    val textSecondary = reportPalette.textSecondary
    val accentCoral = reportPalette.accentCoral
    val accentGreen = reportPalette.accentGreen
    val accentBlue = reportPalette.accentBlue

    AmbientGlassBackground {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = "Relatórios",
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    // Seletor de Mês
                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { showMonthMenu = true },
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.5f))
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.CalendarToday, null, modifier = Modifier.size(24.dp), tint = accentBlue)
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    text = "${monthNamesFull[currentMonthIndex - 1]} de $selectedYear",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = textPrimary
                                )
                            }
                            Icon(Icons.Default.KeyboardArrowDown, null, tint = textPrimary)
                        }
                    }

                    DropdownMenu(
                        expanded = showMonthMenu,
                        onDismissRequest = { showMonthMenu = false },
                        modifier = Modifier.width(240.dp).background(cardDark)
                    ) {
                        // The menu sets a 1-based month, which changes monthYear and every
                        // month-keyed query.
                        monthNamesFull.forEachIndexed { index, name ->
                            val monthIdx = index + 1
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = name,
                                        fontWeight = if (monthIdx == currentMonthIndex) FontWeight.Bold else FontWeight.Normal,
                                        color = if (monthIdx == currentMonthIndex) accentBlue else textPrimary
                                    )
                                },
                                onClick = {
                                    currentMonthIndex = monthIdx
                                    showMonthMenu = false
                                },
                                leadingIcon = if (monthIdx == currentMonthIndex) {
                                    {
                                        Icon(
                                            Icons.Default.Check,
                                            null,
                                            modifier = Modifier.size(16.dp),
                                            tint = accentBlue
                                        )
                                    }
                                } else null
                            )
                        }
                    }
                }

                item {
                    // Card Executivo
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.6f))
                    ) {
                        Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                            Text(
                                text = "TOTAL DO MÊS",
                                style = MaterialTheme.typography.labelSmall,
                                color = textSecondary,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = currencyFormat.format(totalMonthlySpending),
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.ExtraBold,
                                color = accentBlue
                            )

                            // This uses the same guard as momDiff. isUp is a strict > 0, so a
                            // change of exactly 0% shows the downward icon and green. Negative
                            // values carry their own minus sign from the formatter, so only "+" is
                            // added by hand.
                            if (previousMonthTotal > 0) {
                                Spacer(modifier = Modifier.height(8.dp))
                                val isUp = momDiff > 0
                                val trendColor = if (isUp) accentCoral else accentGreen
                                val trendIcon = if (isUp) Icons.AutoMirrored.Filled.TrendingUp else Icons.AutoMirrored.Filled.TrendingDown

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(trendIcon, null, tint = trendColor, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(
                                        text = "${if (isUp) "+" else ""}${String.format("%.1f", momDiff)}% vs $previousMonthName",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = trendColor,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }

                item {
                    MarketsVisitedCard(
                        reports = establishmentReports,
                        currencyFormat = currencyFormat,
                        onVisitEstablishment = { report -> selectedEstablishmentReport = report }
                    )
                }

                item {
                    // Evolução Mensal Interativa
                    Text(
                        text = "Evolução Mensal",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 8.dp, bottom = 0.dp)
                    )
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.6f))
                    ) {
                        Column(modifier = Modifier.padding(16.dp).fillMaxWidth()) {
                            MonthlyEvolutionChart(
                                data = monthlyEvolution,
                                selectedYear = selectedYear,
                                currencyFormat = currencyFormat,
                                onMonthSelected = { newMonth -> currentMonthIndex = newMonth }
                            )

                            Spacer(modifier = Modifier.height(20.dp))

                            MonthDailyBreakdown(
                                dailyData = dailyEvolution,
                                currencyFormat = currencyFormat,
                                selectedDay = selectedDay,
                                onDaySelected = { day -> selectedDay = if (selectedDay == day) null else day },
                            )
                        }
                    }
                }

                item {
                    // Padronização rápida de produto
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                        shape = RoundedCornerShape(20.dp),
                        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.6f)),
                        onClick = { showProductRename = true }
                    ) {
                        Row(
                            modifier = Modifier.padding(16.dp).fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Surface(
                                modifier = Modifier.size(36.dp),
                                shape = RoundedCornerShape(18.dp),
                                color = accentBlue.copy(alpha = 0.10f)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    Icon(
                                        Icons.Default.DriveFileRenameOutline,
                                        contentDescription = null,
                                        tint = accentBlue,
                                        modifier = Modifier.size(18.dp)
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Padronizar um produto",
                                    style = MaterialTheme.typography.bodySmall,
                                    fontWeight = FontWeight.Bold,
                                    color = textPrimary
                                )
                                Text(
                                    "Toque em qualquer item para renomear",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = textSecondary
                                )
                            }
                            Icon(
                                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                null,
                                tint = textSecondary,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }

                    if (showProductRename) {
                        // The match is a case-insensitive substring of the trimmed text, and blank
                        // text lists every suggestion.
                        val query = renameInputName.trim()
                        OutlinedTextField(
                            value = renameInputName,
                            onValueChange = { renameInputName = it },
                            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            singleLine = true,
                            placeholder = { Text("Buscar produto", color = textSecondary) }
                        )
                        Column {
                            internalProducts
                                .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
                                .forEach { suggestion ->
                                    Text(
                                        suggestion.name,
                                        color = textPrimary,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable { productToUnify = suggestion.name }
                                            .padding(vertical = 8.dp)
                                    )
                                }
                        }
                    }
                }

                item {
                    // Evolução de Preços (Dropdown + Toggle + Histórico)
                    ProductPriceTrendSection(
                        products = highestCostProducts,
                        historyData = trendProducts,
                        historyProductName = selectedProductHistoryId,
                        isMonthlyMode = isMonthlyTrend,
                        currencyFormat = currencyFormat,
                        onProductSelected = { selectedProductHistoryId = it },
                        onModeToggled = { isMonthlyTrend = it },
                        onOpenDossier = { name -> historyDossierProduct = name }
                    )
                }

                item {
                    // Raio-X por Categoria
                    CategoryBreakdownCard(
                        items = categoryDetailItemsList,
                        currencyFormat = currencyFormat,
                        onCategoryClick = { detail -> selectedCategoryDetailData = detail }
                    )
                }

                item {
                    BasketAnalysisCard(
                        activeTab = selectedBasketTab,
                        onTabSelected = { selectedBasketTab = it },
                        palette = reportPalette,
                        currencyFormat = currencyFormat
                    )
                }
            }
        }
    }

    // Compras que contêm o produto escolhido
    if (historyDossierProduct != null) {
        // Both the month's purchases and the whole history are collected, so the fallback below
        // can switch between them without waiting.
        val sessionsInMonth by viewModel.getSessionsForProductAndMonth(historyDossierProduct!!, monthYear)
            .collectAsState(initial = emptyList())
        val allProductSessions by viewModel.getSessionsForProduct(historyDossierProduct!!)
            .collectAsState(initial = emptyList())
        // Sem compras no mês, mostra o histórico inteiro do produto
        val sessionsWithProduct = if (sessionsInMonth.isNotEmpty()) sessionsInMonth else allProductSessions
        // "All history" is reported only when the month has no purchases but the product has some
        // elsewhere. When both lists are empty, the month message is shown.
        val isShowingAllSessions = sessionsInMonth.isEmpty() && allProductSessions.isNotEmpty()

        ModalBottomSheet(
            onDismissRequest = { historyDossierProduct = null },
            containerColor = cardDark,
            contentColor = textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(getProductEmoji(historyDossierProduct!!), fontSize = 26.sp)
                        Column {
                            Text(
                                historyDossierProduct!!,
                                color = textPrimary,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                if (isShowingAllSessions) "Compras em todo o histórico"
                                else "Compras em ${monthNamesFull[currentMonthIndex - 1]} / $selectedYear",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    GlassSurface(
                        modifier = Modifier,
                        shape = RoundedCornerShape(10.dp),
                        elevation = 0.dp,
                        onClick = {
                            productToUnify = historyDossierProduct
                            historyDossierProduct = null
                        },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Link, null, modifier = Modifier.size(16.dp), tint = accentBlue)
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Unificar", color = accentBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                if (sessionsWithProduct.isEmpty()) {
                    Text(
                        "Nenhuma compra encontrada para este item neste mês.",
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = textSecondary
                    )
                } else {
                    Text(
                        "Toque em uma compra para abrir a lista completa:",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(sessionsWithProduct) { session ->
                            Surface(
                                onClick = {
                                    historyDossierProduct = null
                                    onSessionClick(session.id)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = accentBlue.copy(alpha = 0.08f)
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            session.establishmentName ?: "Mercado não informado",
                                            color = textPrimary,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        Text(session.monthYear, color = textSecondary, fontSize = 11.sp)
                                    }
                                    Text(
                                        currencyFormat.format(session.totalAmount),
                                        color = accentGreen,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Compras feitas no estabelecimento escolhido
    if (selectedEstablishmentReport != null) {
        // The report captured at tap time is shown. Later changes to the month's sessions do not
        // reach this sheet until it is reopened.
        val estab = selectedEstablishmentReport!!
        val (iconBg, iconTint) = getEstablishmentColors(estab.name)
        val icon = getEstablishmentIcon(estab.name)

        ModalBottomSheet(
            onDismissRequest = { selectedEstablishmentReport = null },
            containerColor = cardDark,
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
                            .size(42.dp)
                            .clip(CircleShape)
                            .background(iconBg.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, null, modifier = Modifier.size(22.dp), tint = iconTint)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            estab.name,
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            "${estab.visitCount} compra${if (estab.visitCount != 1) "s" else ""} em " +
                                "${monthNamesFull[currentMonthIndex - 1]} / $selectedYear • Total: " +
                                currencyFormat.format(estab.totalSpent),
                            color = textSecondary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                if (estab.sessions.isEmpty()) {
                    Text(
                        "Nenhuma compra encontrada para este estabelecimento neste mês.",
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = textSecondary
                    )
                } else {
                    Text(
                        "Toque em uma compra para abrir a lista completa:",
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(estab.sessions) { session ->
                            Surface(
                                onClick = {
                                    selectedEstablishmentReport = null
                                    onSessionClick(session.id)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = accentBlue.copy(alpha = 0.08f)
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        session.monthYear,
                                        color = textPrimary,
                                        modifier = Modifier.weight(1f)
                                    )
                                    Text(
                                        currencyFormat.format(session.totalAmount),
                                        color = accentGreen,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Detalhe da categoria escolhida
    if (selectedCategoryDetailData != null) {
        val catDetail = selectedCategoryDetailData!!

        ModalBottomSheet(
            onDismissRequest = { selectedCategoryDetailData = null },
            containerColor = cardDark,
            contentColor = textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(catDetail.color.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(catDetail.emoji, fontSize = 22.sp)
                        }
                        Column {
                            Text(
                                catDetail.category,
                                color = textPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "${catDetail.itemCount} itens comprados neste mês",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            currencyFormat.format(catDetail.totalSpent),
                            color = catDetail.color,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            String.format("%.1f%% do mês", catDetail.percentage),
                            color = textSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "Produtos mais expressivos nesta categoria:",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(catDetail.topProducts) { product ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                product.name,
                                color = textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Text(currencyFormat.format(product.totalSpent), color = textSecondary)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Padronização / unificação de produto
    if (productToUnify != null) {
        val targetRawName = productToUnify!!
        // The alias is looked up ignoring case. Without an alias, the raw name itself acts as the
        // official name.
        val existingAlias = aliasesList.firstOrNull { it.rawName.equals(targetRawName, ignoreCase = true) }
        val currentCanonical = existingAlias?.canonicalName ?: targetRawName
        val rawNamesLinked by viewModel.getRawNamesForCanonical(currentCanonical)
            .collectAsState(initial = emptyList())

        // This is keyed on the target and its official name, so the field resets to the new
        // official name after a save changes it, or when another product is opened.
        var customNameInput by remember(targetRawName, existingAlias?.canonicalName) {
            mutableStateOf(existingAlias?.canonicalName ?: targetRawName)
        }
        // This state lives only while the unify sheet is composed, so the search text starts empty
        // each time the sheet opens.
        var searchCandidateQuery by remember { mutableStateOf("") }

        // Palavras significativas (3+ letras) do nome oficial, usadas para ordenar candidatos
        val targetWords = remember(currentCanonical) {
            currentCanonical.lowercase(Locale.ROOT)
                .split(Regex("[\\s,._/-]+"))
                .filter { it.length >= 3 }
                .toSet()
        }

        // Candidates never include the selected raw name or its current official name (both
        // compared ignoring case). Each one is scored by how many significant words it shares with
        // the official name, then filtered by the search text as a lowercase substring. The order
        // is score descending, then name ascending. Against {"arroz", "tipo", "5kg"}, "ARROZ TIPO
        // 1 5KG" scores 3 and "ARROZ INTEGRAL" scores 1.
        val candidateSuggestions = remember(rawProducts, searchCandidateQuery, targetWords, currentCanonical, targetRawName) {
            val query = searchCandidateQuery.trim().lowercase(Locale.ROOT)
            rawProducts
                .filter {
                    !it.name.equals(targetRawName, ignoreCase = true) &&
                        !it.name.equals(currentCanonical, ignoreCase = true)
                }
                .map { suggestion ->
                    val words = suggestion.name.lowercase(Locale.ROOT)
                        .split(Regex("[\\s,._/-]+"))
                        .filter { it.length >= 3 }
                        .toSet()
                    suggestion to targetWords.intersect(words).size
                }
                .filter { (suggestion, _) ->
                    query.isBlank() || suggestion.name.lowercase(Locale.ROOT).contains(query)
                }
                .sortedWith(
                    compareByDescending<Pair<ProductSuggestion, Int>> { it.second }
                        .thenBy { it.first.name }
                )
                .map { it.first }
        }

        ModalBottomSheet(
            onDismissRequest = { productToUnify = null },
            containerColor = cardDark,
            contentColor = textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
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
                            Icon(Icons.Default.Link, null, modifier = Modifier.size(20.dp), tint = accentBlue)
                        }
                        Column {
                            Text(
                                "Padronizar / Unificar Produto",
                                color = textPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                "Vincule variações para somar no mesmo histórico",
                                color = textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    GlassSurface(
                        shape = RoundedCornerShape(10.dp),
                        elevation = 0.dp,
                        onClick = { productToUnify = null },
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        Text("Fechar", color = accentBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    elevation = 0.dp,
                    contentPadding = PaddingValues(12.dp)
                ) {
                    Column {
                        Text("Produto selecionado", color = textSecondary, fontSize = 11.sp)
                        Text(targetRawName, color = textPrimary, fontWeight = FontWeight.Bold)
                        if (existingAlias != null) {
                            Text(
                                "Nome oficial: ${existingAlias.canonicalName}",
                                color = accentCoral,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    "Opção 1: Definir Nome Oficial Padronizado",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(6.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedTextField(
                        value = customNameInput,
                        onValueChange = { customNameInput = it },
                        modifier = Modifier.weight(1f).height(48.dp),
                        textStyle = TextStyle(color = textPrimary, fontSize = 13.sp),
                        placeholder = { Text("Nome oficial", color = textSecondary, fontSize = 12.sp) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = reportPalette.inputBg,
                            unfocusedContainerColor = reportPalette.inputBg,
                            cursorColor = accentBlue,
                            focusedBorderColor = accentBlue,
                            unfocusedBorderColor = reportPalette.specularEnd
                        )
                    )
                    // Saving needs a non-blank trimmed name that differs from the current official
                    // name. The comparison is case-sensitive, so a change in case alone can be
                    // saved.
                    val canSave = customNameInput.trim().isNotBlank() && customNameInput.trim() != currentCanonical
                    Surface(
                        onClick = { viewModel.saveProductAlias(targetRawName, customNameInput.trim()) },
                        enabled = canSave,
                        shape = RoundedCornerShape(12.dp),
                        color = if (canSave) accentBlue else cardDarkVariant
                    ) {
                        Text(
                            "Salvar",
                            color = if (canSave) Color.White else textSecondary,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    "Opção 2: Vincular variações de notas fiscais",
                    color = textPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Clique em 'Vincular' para agrupar quantos produtos desejar.",
                    color = textSecondary,
                    fontSize = 10.sp
                )
                Spacer(modifier = Modifier.height(6.dp))

                OutlinedTextField(
                    value = searchCandidateQuery,
                    onValueChange = { searchCandidateQuery = it },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    textStyle = TextStyle(color = textPrimary, fontSize = 12.sp),
                    placeholder = { Text("Buscar variação", color = textSecondary, fontSize = 12.sp) },
                    leadingIcon = {
                        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp), tint = textSecondary)
                    },
                    trailingIcon = {
                        if (searchCandidateQuery.isNotEmpty()) {
                            IconButton(onClick = { searchCandidateQuery = "" }) {
                                Icon(Icons.Default.Clear, null, modifier = Modifier.size(16.dp), tint = textSecondary)
                            }
                        }
                    },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = reportPalette.inputBg,
                        unfocusedContainerColor = reportPalette.inputBg,
                        cursorColor = accentBlue,
                        focusedBorderColor = accentBlue,
                        unfocusedBorderColor = reportPalette.specularEnd
                    )
                )

                Spacer(modifier = Modifier.height(6.dp))

                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(candidateSuggestions) { suggestion ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                suggestion.name,
                                color = textPrimary,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Surface(
                                onClick = { viewModel.saveProductAlias(suggestion.name, currentCanonical) },
                                shape = RoundedCornerShape(8.dp),
                                color = accentGreen.copy(alpha = 0.15f)
                            ) {
                                Text(
                                    "Vincular",
                                    color = accentGreen,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                                )
                            }
                        }
                    }
                }

                // The official name itself is left out, compared ignoring case, so only the
                // variations grouped under it are listed.
                val linkedVariations = rawNamesLinked.filter { !it.equals(currentCanonical, ignoreCase = true) }
                if (linkedVariations.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        "Variações agrupadas sob este produto (${linkedVariations.size}):",
                        color = accentGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        linkedVariations.forEach { rawName ->
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                                color = cardDarkVariant
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        rawName,
                                        color = textSecondary,
                                        fontSize = 12.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // This removes the alias for this raw name only, which takes
                                    // it out of the group.
                                    IconButton(onClick = { viewModel.removeProductAlias(rawName) }) {
                                        Icon(Icons.Default.Clear, null, modifier = Modifier.size(16.dp), tint = accentCoral)
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}
