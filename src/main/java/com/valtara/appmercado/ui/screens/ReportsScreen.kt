/*
 * Builds the monthly spending report screen in Jetpack Compose, along with the chart, grouping and
 * parsing helpers it draws on. ReportsScreen turns the chosen month index and year into an
 * "MM/yyyy" key and collects the view model's flows for that key. From the collected sessions it
 * derives totals, per-store groups, a twelve-month series and a per-day series. The cards in its
 * LazyColumn only write a handful of nullable state values; whichever of those is non-null opens
 * its matching bottom sheet below the Scaffold, and clearing the value closes that sheet. The
 * chart composables take ready-made lists and draw them on a Canvas, replaying a short grow-in
 * animation when their data changes, while the free functions map product and store names to
 * emoji, icons and colours and parse price text in Brazilian or dotted notation.
 */
package com.valtara.appmercado.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.GlassFilterPill
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.CategoryHelper
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf

/**
 * Holds all of the report's state: the month index, the chart and product selections, and four
 * nullable values. A non-null value opens, in turn, the purchases-of-a-product sheet, the
 * purchases-at-a-store sheet, the category sheet or the unify sheet. Each sheet's block is
 * composed on its own and its dismiss clears only its own value, so two of these values can be set
 * at the same time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    viewModel: ShoppingViewModel,
    selectedYear: Int,
    onBack: () -> Unit,
    onSessionClick: (Long) -> Unit = {}
) {
    // Read only for the starting month. currentMonthIndex is 1-based (1 = January) while
    // Calendar.MONTH is 0-based, hence the + 1.
    val calendar = remember { Calendar.getInstance() }
    var currentMonthIndex by remember { mutableIntStateOf(calendar.get(Calendar.MONTH) + 1) }
    var showMonthMenu by remember { mutableStateOf(false) }
    
    // The key that every month-scoped query and the session filter use. Month 3 of year Y becomes
    // "03/Y", so it must match how sessions store monthYear exactly, zero padding included.
    val monthYear = String.format("%02d/%d", currentMonthIndex, selectedYear)
    // Each flow the screen collects is remembered on its keys, so a recomposition keeps collecting
    // the same one instead of restarting from the initial value.
    val highestCostProductsFlow = remember(monthYear) { viewModel.getHighestCostProductsForMonth(monthYear) }
    val highestCostProducts by highestCostProductsFlow.collectAsState(initial = emptyList())
    
    val previousMonthTotalFlow = remember(monthYear) { viewModel.getPreviousMonthTotal(monthYear) }
    val previousMonthTotal by previousMonthTotalFlow.collectAsState(initial = 0.0)

    // collectAsState without an initial value needs a StateFlow, so the current session list is
    // there on the first frame. Every session-based total below is computed from this one list.
    val allSessions by viewModel.getAllSessions().collectAsState()

    // Exact string match on the month key. A session from another year with the same month never
    // passes, because the year is part of the key.
    val filteredSessions = allSessions.filter { it.monthYear == monthYear }
    
    // Falls back to the ranking's summed totalSpent when the month has no sessions. For example,
    // no sessions and ranked products of 40.0 and 25.0 show 65.0. When sessions exist, the ranking
    // is ignored even if its sum differs.
    val totalMonthlySpending = if (filteredSessions.isNotEmpty()) {
        filteredSessions.sumOf { it.totalAmount }
    } else {
        highestCostProducts.sumOf { it.totalSpent }
    }

    // Keyed on the filtered list, which compares by content, so the grouping reruns only when the
    // month's sessions change. Null or blank store names, after trimming, share the one "Mercado
    // não informado" group. Groups sort by visit count, then by spend: A with 3 visits and 100.0,
    // B with 3 visits and 200.0 and C with 5 visits give C, B, A. Inside each group the sessions
    // are newest first.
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
    // Labels are 0-based while the month index is 1-based, so the previous month sits at index -
    // 2, and January wraps to index 11. March (3) gives index 1, "Fev".
    val previousMonthName = monthNames[ if (currentMonthIndex == 1) 11 else currentMonthIndex - 2 ]

    // Month-over-month change in percent. A previous total of 200.0 with a current total of 250.0
    // gives 25.0, and a current total of 150.0 gives -25.0. A zero previous total yields 0.0 and
    // the comparison row is not drawn, which keeps the division away from zero.
    val momDiff = if (previousMonthTotal > 0) ((totalMonthlySpending - previousMonthTotal) / previousMonthTotal) * 100 else 0.0

    val monthNamesFull = listOf(
        "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
        "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"
    )

    // Brazilian real formatter, built once and passed to every card and sheet so all amounts share
    // one format.
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }

    // Estados de Detalhamento
    // The states that the basket analysis also writes are held as MutableState and read here
    // through delegates.
    val selectedProductHistoryIdState = remember { mutableStateOf<String?>(null) }
    var selectedProductHistoryId by selectedProductHistoryIdState
    val isMonthlyTrendState = remember { mutableStateOf(false) }
    var isMonthlyTrend by isMonthlyTrendState
    val historyDossierProductState = remember { mutableStateOf<String?>(null) }
    var historyDossierProduct by historyDossierProductState
    val selectedEstablishmentReportState = remember { mutableStateOf<EstablishmentReport?>(null) }
    var selectedEstablishmentReport by selectedEstablishmentReportState
    var showProductRename by remember { mutableStateOf(false) }
    val renameInputNameState = remember { mutableStateOf("") }
    var renameInputName by renameInputNameState

    // Sugestões de produtos só são carregadas enquanto a busca está visível
    val internalProductsFlow = remember(showProductRename) { 
        // The remember is keyed on the flag, so opening the search creates a new flow. That flow
        // starts again from the empty initial list until it emits.
        if (showProductRename) viewModel.getProductSuggestions() else flowOf(emptyList()) 
    }
    val internalProducts by internalProductsFlow.collectAsState(initial = emptyList())
    
    // Estados para Unificação/Padronização
    val productToUnifyState = remember { mutableStateOf<String?>(null) }
    // Non-null while the unify sheet is open. The candidate and alias flows below are requested
    // only then, and they are recreated each time a different product is chosen.
    var productToUnify by productToUnifyState

    val rawProductsFlow = remember(productToUnify) {
        if (productToUnify != null) viewModel.getRawProductSuggestions() else flowOf(emptyList())
    }
    val rawProducts by rawProductsFlow.collectAsState(initial = emptyList())

    val aliasesFlow = remember(productToUnify) {
        if (productToUnify != null) viewModel.getAllProductAliases() else flowOf(emptyList())
    }
    // Kept as a State holder as well as a delegate, because the candidate list content receives
    // the holder rather than a copy of the list.
    val aliasesListState = aliasesFlow.collectAsState(initial = emptyList())
    val aliasesList by aliasesListState

    // Every item of the month, fed to the category breakdown. Like the other month flows, it is
    // replaced when monthYear changes.
    val categoryDetailItemsFlow = remember(monthYear) { viewModel.getItemsForMonth(monthYear) }
    val categoryDetailItemsList by categoryDetailItemsFlow.collectAsState(initial = emptyList())

    // Set by a category tap in the donut and cleared by the category sheet's dismiss.
    var selectedCategoryDetailData by remember { mutableStateOf<CategoryDetailData?>(null) }

    // Seleciona o primeiro produto do ranking para o histórico de preços
    LaunchedEffect(highestCostProducts) {
        // Only fills an empty selection. A product the user picked stays selected after the
        // ranking or the month changes, even when it is absent from the new ranking.
        if (selectedProductHistoryId == null && highestCostProducts.isNotEmpty()) {
            selectedProductHistoryId = highestCostProducts.firstOrNull()?.name
        }
    }

    // Picks the source by mode: the month-limited history for monthYear, or the product's whole
    // history. With no product, the chart gets an empty list. The month is a key in both modes, so
    // changing month also restarts the all-time flow.
    val trendProductsFlow = remember(selectedProductHistoryId, isMonthlyTrend, monthYear) {
        selectedProductHistoryId?.let { productName ->
            if (isMonthlyTrend) viewModel.getPriceHistoryForMonth(productName, monthYear)
            else viewModel.getPriceHistory(productName)
        } ?: flowOf(emptyList())
    }
    val trendProducts by trendProductsFlow.collectAsState(initial = emptyList())

    // The basket card's open tab. It starts on VILOES and is kept across month changes.
    var selectedBasketTab by remember { mutableStateOf(BasketAnalysisTab.VILOES) }
    // Past products, which the basket's search also finds.
    val allProductSuggestions by remember { viewModel.getProductSuggestions() }.collectAsState(initial = emptyList())

    // One entry per month of the selected year, each summing the sessions whose key is that
    // month's "MM/year"; months without sessions get 0.0. Only the current month is flagged as
    // selected, which the bar chart uses for its highlight and for the marker on its line.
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

    // Setting the day to 1 before asking for the maximum keeps the calendar inside the chosen
    // month. Left at today's day, the 31st set into a 30-day month would resolve into the
    // following month. A leap-year February yields 29.
    val daysInCurrentMonth = remember(currentMonthIndex, selectedYear) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, selectedYear)
        cal.set(Calendar.MONTH, currentMonthIndex - 1)
        cal.set(Calendar.DAY_OF_MONTH, 1)
        cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    // Re-keyed on month and year, so picking another month clears the day selection.
    var selectedDay by remember(currentMonthIndex, selectedYear) { mutableStateOf<Int?>(null) }
    // Captured once at first composition. todayDay is set only when the shown month and year are
    // those of this captured instant, which lets the daily chart mark today.
    val today = remember { Calendar.getInstance() }
    val todayDay = if (currentMonthIndex == today.get(Calendar.MONTH) + 1 && selectedYear == today.get(Calendar.YEAR))
        today.get(Calendar.DAY_OF_MONTH)
    else null

    // Buckets the month's sessions by day of month in the device's time zone. Two sessions on day
    // 5 of 30.0 and 20.0 give the "05" entry a total of 50.0 and a count of 2. The list always has
    // daysInCurrentMonth entries. Days without purchases carry 0.0 and 0, and a day number above
    // that count would be left out.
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
    // The sheets' container colour, chosen between two fixed values by the palette's dark flag.
    // The other colours come straight from the palette.
    val cardDark = Color(if (reportPalette.isDark) 0xFF0E1729 else 0xFFF6FAFF)
    val cardDarkVariant = reportPalette.chipBg
    val textPrimary = reportPalette.textPrimary
    val textSecondary = reportPalette.textSecondary
    val accentCoral = reportPalette.accentCoral
    val accentGreen = reportPalette.accentGreen
    val accentBlue = reportPalette.accentBlue

    // The Scaffold, top bar and cards all use transparent containers, so the background drawn by
    // AmbientGlassBackground shows through.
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
                // Month selector. The card only opens the menu, and the menu sits in the same list
                // item as its sibling, so it opens over this item.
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
                        // Menu entries carry 1-based month numbers. Choosing one changes
                        // monthYear, which re-keys every month flow and clears the selected day.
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

                            // The comparison row appears only when the previous month had
                            // spending, matching the zero guard in momDiff.
                            if (previousMonthTotal > 0) {
                                Spacer(modifier = Modifier.height(8.dp))
                                // A change of exactly 0.0 does not count as up, so it shows the
                                // green downward icon.
                                val isUp = momDiff > 0
                                val trendColor = if (isUp) accentCoral else accentGreen
                                val trendIcon = if (isUp) Icons.AutoMirrored.Filled.TrendingUp else Icons.AutoMirrored.Filled.TrendingDown

                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(trendIcon, null, tint = trendColor, modifier = Modifier.size(16.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // Only positive values get a "+"; negative values already
                                    // carry their minus from the format. With March selected,
                                    // -12.34 shows as "-12.3% vs Fev".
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
                    // Choosing a store stores its report, which opens the store sheet further
                    // down.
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
                            // Tapping a bar changes the month in the same way the menu does.
                            MonthlyEvolutionChart(
                                data = monthlyEvolution,
                                selectedYear = selectedYear,
                                currencyFormat = currencyFormat,
                                onMonthSelected = { newMonth -> currentMonthIndex = newMonth }
                            )

                            Spacer(modifier = Modifier.height(20.dp))

                            // Tapping the selected day again clears it; tapping another day moves
                            // the selection there.
                            MonthDailyBreakdown(
                                dailyData = dailyEvolution,
                                currencyFormat = currencyFormat,
                                selectedDay = selectedDay,
                                onDaySelected = { day -> selectedDay = if (selectedDay == day) null else day },
                            )
                        }
                    }
                }

                // Entry card for renaming. It only turns on showProductRename, which reveals the
                // search field and its suggestions below the card.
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

                    // Once revealed, the search stays open. Tapping a suggestion sets
                    // productToUnify, which opens the unify sheet with that name.
                    AnimatedVisibility(visible = showProductRename) {
                        val query = renameInputName.trim()
                        Column {
                            // ProductSearchField is given the rename input's MutableState, so
                            // typing updates renameInputName and the query above. Its result is
                            // then invoked with this AnimatedVisibility scope.
                            ProductSearchField(textPrimary, reportPalette, accentBlue, renameInputNameState, textSecondary)(this@AnimatedVisibility)
                            // A blank query lists every suggestion. Otherwise the match is a
                            // case-insensitive substring, so "arr" finds "ARROZ TIPO 1".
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

                // The section reports choices through callbacks that write the screen's own
                // states. Changing the product or the mode re-keys trendProductsFlow.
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
                    // The basket card receives the MutableState holders themselves. Any write it
                    // makes opens the same sheets, and changes the same chart selection, as the
                    // screen's own controls.
                    BasketAnalysisCard(
                        activeTab = selectedBasketTab,
                        onTabSelected = { selectedBasketTab = it },
                        palette = reportPalette,
                        currencyFormat = currencyFormat,
                        products = highestCostProducts,
                        pastProducts = allProductSuggestions,
                        establishments = establishmentReports,
                        selectedProduct = selectedProductHistoryIdState,
                        monthlyOnly = isMonthlyTrendState,
                        productToUnify = productToUnifyState,
                        productForPurchases = historyDossierProductState,
                        establishmentForPurchases = selectedEstablishmentReportState
                    )
                }
            }
        }
    }

    // Compras que contêm o produto escolhido
    if (historyDossierProduct != null) {
        // Two sources for the product: its purchases in this month and across all time. The !!
        // reads rely on the enclosing null check within this composition.
        val sessionsInMonth by remember(historyDossierProduct, monthYear) {
            viewModel.getSessionsForProductAndMonth(historyDossierProduct!!, monthYear)
        }.collectAsState(initial = emptyList())
        val allProductSessions by remember(historyDossierProduct) { viewModel.getSessionsForProduct(historyDossierProduct!!) }
            .collectAsState(initial = emptyList())
        // Sem compras no mês, mostra o histórico inteiro do produto
        val sessionsWithProduct = if (sessionsInMonth.isNotEmpty()) sessionsInMonth else allProductSessions
        // True only when the month has no matching purchases but the full history does. It
        // switches the subtitle to the all-time wording.
        val isShowingAllSessions = sessionsInMonth.isEmpty() && allProductSessions.isNotEmpty()

        // Dismissing clears only historyDossierProduct; the product stays selected in the price
        // section.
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
                    // Moves the product from this sheet to the unify sheet. productToUnify is set
                    // first, then this sheet's value is cleared, so this sheet closes and the
                    // unify sheet opens.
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

                // Reached only when both the month and the full history are empty, since the full
                // history replaces an empty month.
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
                    // Capped at 340dp so a long purchase list scrolls inside the sheet instead of
                    // stretching it.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each purchase row clears the sheet's value before passing the session id
                        // to onSessionClick, so the sheet is already closed when the caller
                        // handles the click.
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
        // Snapshot of the chosen report. Its icon and colours come from keywords in its name; a
        // name with no known keyword gets the generic store icon and the indigo/sky pair.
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
                        // Pluralizes on the visit count: 1 gives "1 compra" and 3 give "3
                        // compras".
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
                        // Rows show each session's month key and total, in the order of the
                        // report's session list.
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
        // Snapshot of the tapped category as built by categoryBreakdown.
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
                            // itemCount is the number of item rows in the category, not the sum of
                            // their quantities.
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
                        // The percentage is the category's share of the whole month. For example,
                        // 23.456 renders as 23.5 followed by "% do mês", and "%%" prints a literal
                        // percent sign.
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
                    // Adds the category's product rows to this LazyColumn. The list is capped at
                    // 280dp, so long lists scroll inside the sheet.
                    TopProductsListContent(catDetail, currencyFormat, textPrimary, textSecondary)
                }
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // Padronização / unificação de produto
    if (productToUnify != null) {
        val targetRawName = productToUnify!!
        // The alias lookup ignores case on the raw name. With no alias, the product is its own
        // canonical name, so a product never mapped starts grouped under itself.
        val existingAlias = aliasesList.firstOrNull { it.rawName.equals(targetRawName, ignoreCase = true) }
        val currentCanonical = existingAlias?.canonicalName ?: targetRawName
        // Re-keyed on the canonical name. Once the alias list reflects a newly saved name, this
        // list switches to that group.
        val rawNamesLinked by remember(currentCanonical) { viewModel.getRawNamesForCanonical(currentCanonical) }
            .collectAsState(initial = emptyList())

        // Seeded from the canonical name, or the raw name when there is none. The keys reset the
        // field whenever a different product is opened or its alias's canonical name changes.
        var customNameInput by remember(targetRawName, existingAlias?.canonicalName) {
            mutableStateOf(existingAlias?.canonicalName ?: targetRawName)
        }
        // Remembered inside the conditional, so closing the sheet discards it and the next product
        // starts with an empty search. The holder is also passed to SearchClearButton.
        val searchCandidateQueryState = remember { mutableStateOf("") }
        var searchCandidateQuery by searchCandidateQueryState

        // Palavras significativas (3+ letras) do nome oficial, usadas para ordenar candidatos
        val targetWords = remember(currentCanonical) {
            // Lowercases, then splits on whitespace, commas, dots, underscores, slashes and
            // hyphens, keeping words of 3 or more letters. "ARROZ T1 5KG" gives {"arroz", "5kg"}.
            currentCanonical.lowercase(Locale.ROOT)
                .split(Regex("[\\s,._/-]+"))
                .filter { it.length >= 3 }
                .toSet()
        }

        // Removes the product itself and its canonical name, scores every other raw name by shared
        // words, keeps those that contain the search text, and sorts by score, then name. With
        // target words {"arroz", "5kg"}, "ARROZ TIPO1 5KG" scores 2, "ARROZ INT 1KG" scores 1 and
        // "FEIJAO" scores 0. Zero-score names stay in the list, only lower down.
        val candidateSuggestions = remember(rawProducts, searchCandidateQuery, targetWords, currentCanonical, targetRawName) {
            // Both sides are lowercased with the root locale, so the capitalizing keyboard does
            // not affect matching.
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

        // The dismiss and the Fechar button below both use a ClearProductToUnifyAction built on
        // the same state holder.
        ModalBottomSheet(
            onDismissRequest = ClearProductToUnifyAction(productToUnifyState),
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
                        onClick = ClearProductToUnifyAction(productToUnifyState),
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
                        // Shown only when the product already maps to a name, so the user sees
                        // which group it belongs to.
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
                    // Saving needs a non-blank trimmed name that differs from the current
                    // canonical name. The comparison is case-sensitive: against "LEITE", the input
                    // " LEITE " stays disabled while "Leite" is allowed.
                    val canSave = customNameInput.trim().isNotBlank() && customNameInput.trim() != currentCanonical
                    // Maps the selected raw name to the trimmed input. The enabled flag is what
                    // keeps blank or unchanged names from being sent.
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

                // Filters the candidates below. The keyboard suggests capitals, but
                // candidateSuggestions lowercases the query anyway.
                OutlinedTextField(
                    value = searchCandidateQuery,
                    onValueChange = { searchCandidateQuery = it },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                    textStyle = TextStyle(color = textPrimary, fontSize = 12.sp),
                    placeholder = { Text("Buscar variação", color = textSecondary, fontSize = 12.sp) },
                    leadingIcon = {
                        Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp), tint = textSecondary)
                    },
                    trailingIcon = { SearchClearButton(searchCandidateQueryState, textSecondary) },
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

                // Candidate rows are built by CandidatesLazyListContent from the sorted
                // suggestions, the target words, the alias holder and the canonical name. The
                // 180dp cap keeps the sections after it on screen.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    content = CandidatesLazyListContent(
                        candidateSuggestions, textSecondary, targetWords, accentGreen, accentBlue, cardDarkVariant,
                        aliasesListState, currentCanonical, accentCoral, currencyFormat, textPrimary, viewModel
                    )
                )

                // Removes the canonical name itself, ignoring case, so only variations are counted
                // and listed.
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
                                // Unlinking removes the alias for this raw name only, which takes
                                // it out of the group.
                                AliasRow(rawName, textSecondary, accentCoral, viewModel)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

// The markets visited in the month, one row per establishment; a tap opens its purchases.
@Composable
fun MarketsVisitedCard(
    reports: List<EstablishmentReport>,
    currencyFormat: NumberFormat,
    onVisitEstablishment: (EstablishmentReport) -> Unit
) {
    val palette = glassPalette()
    GlassSurface(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Mercados visitados", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = palette.textPrimary)
            // With no stores, the card keeps its title and shows a message instead of the list.
            if (reports.isEmpty()) {
                Text("Nenhum estabelecimento registrado neste mês.", color = palette.textSecondary, fontSize = 12.sp)
            } else {
                // A LazyColumn nested inside the screen's LazyColumn item needs a bounded height,
                // which heightIn(max = 320dp) provides. Longer store lists scroll inside the card.
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    EstablishmentList(reports, currencyFormat, palette.accentBlue, palette.textPrimary, palette.textSecondary, onVisitEstablishment)
                }
            }
        }
    }
}

// The year's twelve monthly totals as bars; a tap on a bar chooses that month.
@Composable
fun MonthlyEvolutionChart(
    data: List<MonthlyData>,
    selectedYear: Int,
    currencyFormat: NumberFormat,
    onMonthSelected: (Int) -> Unit
) {
    val palette = glassPalette()
    // The entry flagged isSelected, which is the report's current month. The header shows the year
    // total over all twelve entries and, when a month is flagged, that month's total.
    val selected = data.firstOrNull { it.isSelected }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("$selectedYear: ${currencyFormat.format(data.sumOf { it.total })}", color = palette.textSecondary, fontSize = 12.sp)
        if (selected != null) {
            Text("${selected.monthLabel}: ${currencyFormat.format(selected.total)}", color = palette.accentBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
    // The bars get a fixed 120dp height and report taps as 1-based month numbers.
    MonthlyEvolutionBarLineChart(data = data, onMonthClick = onMonthSelected, modifier = Modifier.fillMaxWidth().height(120.dp))
}

// The month's spending day by day, one scrolling slot per day; a tap on a slot chooses the day.
@Composable
fun MonthDailyBreakdown(
    dailyData: List<DailyData>,
    currencyFormat: NumberFormat,
    selectedDay: Int?,
    onDaySelected: (Int) -> Unit
) {
    val palette = glassPalette()
    val density = LocalDensity.current
    val scrollState = rememberScrollState()
    // Fixed width per day, used by both the canvas and the tap targets. A 31-day month needs 36dp
    // × 31 = 1116dp and scrolls sideways.
    val slot = 36.dp
    // Set to true after the first composition and never set back, so the grow-in of the daily bars
    // runs once; later months appear at full height.
    var grown by remember { mutableStateOf(false) }
    LaunchedEffect(dailyData.size) { grown = true }
    // The State itself, not its value, goes to the drawer, which reads the progress when it draws.
    val progress = animateFloatAsState(targetValue = if (grown) 1f else 0f, animationSpec = tween(750))
    // The header switches from the generic title to the selected day's total and purchase count,
    // with "compra" pluralized when the count is not 1.
    val day = dailyData.firstOrNull { it.day == selectedDay }
    Text(
        if (day == null) "Gasto por dia"
        else "Dia ${day.dayLabel}: ${currencyFormat.format(day.total)} em ${day.sessionCount} compra${if (day.sessionCount != 1) "s" else ""}",
        color = palette.textPrimary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(130.dp)) {
        // Runs inside BoxWithConstraints so the visible width, maxWidth, is known when scrolling
        // to the day. It reruns when the selection or the month length changes.
        LaunchedEffect(selectedDay, dailyData.size) {
            scrollToInitialDay(selectedDay, dailyData, density, scrollState, slot, maxWidth)
        }
        Box(modifier = Modifier.fillMaxSize().horizontalScroll(scrollState)) {
            // Draws every day at once across the full scroll width. The drawer receives the
            // palette and the text and accent colours as ARGB ints.
            Canvas(
                modifier = Modifier.width(slot * dailyData.size).fillMaxHeight(),
                onDraw = DailyEvolutionDrawer(
                    dailyData, slot, palette, palette.backgroundBase, progress, palette.textPrimary.toArgb(),
                    palette.accentBlue.toArgb(), palette.accentAmber.toArgb(), palette.textSecondary.toArgb()
                )
            )
            // Transparent tap boxes laid over the canvas, one per day, at the same slot width and
            // inside the same scroll container, so each box stays over its day's drawing.
            Row {
                dailyData.forEach { item ->
                    Box(modifier = Modifier.width(slot).fillMaxHeight().clickable(onClick = DayClickAction(onDaySelected, item)))
                }
            }
        }
    }
}

// A product's price over time, all time or the month, and the purchases that contain it.
@Composable
fun ProductPriceTrendSection(
    products: List<ProductReport>,
    historyData: List<PriceHistory>,
    historyProductName: String?,
    isMonthlyMode: Boolean,
    currencyFormat: NumberFormat,
    onProductSelected: (String) -> Unit,
    onModeToggled: (Boolean) -> Unit,
    onOpenDossier: (String) -> Unit
) {
    val palette = glassPalette()
    var showProducts by remember { mutableStateOf(false) }
    GlassSurface(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Evolução de Preços", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = palette.textPrimary)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    // Shows the selected product with its emoji and an arrow, or a placeholder
                    // when none is selected. The dropdown opens only when the ranking has
                    // products.
                    Text(
                        historyProductName?.let { "${getProductEmoji(it)} $it ▾" } ?: "Nenhum produto neste mês",
                        modifier = Modifier.clickable(enabled = products.isNotEmpty()) { showProducts = true },
                        color = palette.accentBlue,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    DropdownMenu(expanded = showProducts, onDismissRequest = { showProducts = false }) {
                        // Choices come only from the month's ranking. The screen stores the chosen
                        // name, which re-keys the price history flow.
                        products.forEach { product ->
                            DropdownMenuItem(
                                text = { Text(product.name) },
                                onClick = { onProductSelected(product.name); showProducts = false }
                            )
                        }
                    }
                }
                // The two pills act as one toggle: "Tudo" selects the whole history and "Mês" the
                // month-limited one.
                GlassFilterPill(label = "Tudo", selected = !isMonthlyMode, onClick = { onModeToggled(false) }, accentColor = palette.accentBlue)
                GlassFilterPill(label = "Mês", selected = isMonthlyMode, onClick = { onModeToggled(true) }, accentColor = palette.accentBlue)
            }
            if (historyData.isEmpty()) {
                Text("Sem histórico de preços.", color = palette.textSecondary, fontSize = 12.sp)
            } else {
                // Lists every price in order, joined by arrows, with "preço" pluralized. Three
                // points read "3 preços: " followed by the three formatted amounts.
                Text(
                    "${historyData.size} preço${if (historyData.size != 1) "s" else ""}: " +
                        historyData.joinToString(" → ") { currencyFormat.format(it.unitPrice) },
                    color = palette.textSecondary,
                    fontSize = 12.sp
                )
                CompactPriceLineChart(data = historyData, lineColor = palette.accentBlue, modifier = Modifier.fillMaxWidth().height(140.dp))
            }
            // The link is hidden when no product is selected, since the purchases sheet needs a
            // name.
            if (historyProductName != null) {
                Text(
                    "Ver compras com este produto ➔",
                    modifier = Modifier.clickable { onOpenDossier(historyProductName) },
                    color = palette.accentBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// Spending by category for the month as a donut; a category opens its top products. Nothing is
// shown for a month without items.
@Composable
fun CategoryBreakdownCard(
    items: List<ShoppingItem>,
    currencyFormat: NumberFormat,
    onCategoryClick: (CategoryDetailData) -> Unit
) {
    // The breakdown is recomputed only when the item list changes in content.
    val categories = remember(items) { categoryBreakdown(items) }
    if (categories.isEmpty()) return
    GlassSurface(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Raio-X por Categoria", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = glassPalette().textPrimary)
            CategoryDonutChart(categories = categories, formatter = currencyFormat, onCategoryClick = onCategoryClick)
        }
    }
}

// Groups a month's items into categories, largest spend first, each with its products.
fun categoryBreakdown(calculationItems: List<ShoppingItem>): List<CategoryDetailData> =
    // An empty month yields an empty breakdown, which hides the whole category card.
    if (calculationItems.isEmpty()) {
        emptyList<CategoryDetailData>()
    } else {
        // Month total over all items, the base for every category's percentage.
        val total = calculationItems.sumOf { it.totalPrice }
        // The grouping key is the value CategoryHelper.getCategory returns for the item's name and
        // stored category.
        calculationItems.groupBy { CategoryHelper.getCategory(it.name, it.category) }
            .map { (category, items) ->
                val catTotal = items.sumOf { it.totalPrice }
                // Share of the month in percent: items totalling 30.0 in one category and 10.0 in
                // another give 75.0 and 25.0. A zero total gives 0.0 for every category instead of
                // dividing by zero.
                val pct = if (total > 0.0) (catTotal / total) * 100 else 0.0
                // Products are grouped by exact name, so case or spelling variants stay separate.
                // Each summary's itemCount sums quantities, and the list is ordered by spend,
                // highest first.
                val productSummaries = items
                    .groupBy { it.name }
                    .map { (name, itemsForProduct) ->
                        CategoryProductSummary(
                            name = name,
                            totalSpent = itemsForProduct.sumOf { it.totalPrice },
                            itemCount = itemsForProduct.sumOf { it.quantity }
                        )
                    }
                    .sortedByDescending { it.totalSpent }
                // Here itemCount is the number of item rows, unlike the summed quantities of the
                // product summaries.
                CategoryDetailData(
                    category = category,
                    totalSpent = catTotal,
                    percentage = pct,
                    itemCount = items.size,
                    color = CategoryHelper.getCategoryColor(category),
                    emoji = CategoryHelper.getCategoryEmoji(category),
                    topProducts = productSummaries
                )
            }.sortedByDescending { it.totalSpent }
    }

// Donut chart of the reports screen: the ring of category arcs, the centre summary,
// the list of categories with their totals and the hint row below them.
// One tap highlights a category, a double tap opens its items.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CategoryDonutChart(
    categories: List<CategoryDetailData>,
    formatter: NumberFormat,
    onCategoryClick: (CategoryDetailData) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = glassPalette()
    // An index into categories that is not keyed on them, so it survives a data change. getOrNull
    // turns an index beyond the new list into no selection.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    val selected = selectedIndex.value?.let { i -> categories.getOrNull(i) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ── Left: Donut ring ──────────────────────────────────
            Box(
                modifier = Modifier
                    .size(136.dp)
                    .padding(4.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val strokeWidth = 22.dp.toPx()
                    // The stroke is centred on the arc, so half its width lies outside the radius;
                    // subtracting the full width keeps it inside the canvas. 136dp minus 8dp of
                    // padding leaves 128dp, giving a radius of 53dp.
                    val radius = (size.minDimension - strokeWidth) / 2f
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val topLeft = Offset(cx - radius, cy - radius)
                    val arcSize = Size(radius * 2f, radius * 2f)

                    // A 2.5° gap per category, and none for a single category so it closes into a
                    // full ring. Four categories spend 10° on gaps and share the remaining 350°.
                    val gapDeg = if (categories.size > 1) 2.5f else 0f
                    val totalGap = gapDeg * categories.size
                    val availableDeg = 360f - totalGap

                    var startAngle = -90f
                    // Each arc's sweep is its percentage of the space left after the gaps, with a
                    // floor of 3° so very small categories stay visible: 0.5% of 350° is 1.75°,
                    // drawn as 3°. Angles start at -90°, the top of the ring, and advance
                    // clockwise by the sweep plus the gap.
                    categories.forEachIndexed { idx, cat ->
                        val sweep = (cat.percentage.toFloat() / 100f * availableDeg).coerceAtLeast(3f)
                        val isSel = selectedIndex.value == idx
                        // With a selection, the other arcs fade to 35% alpha and the selected
                        // arc's stroke grows to 1.3 times its width, from 22dp to 28.6dp.
                        val alpha = if (selectedIndex.value != null && !isSel) 0.35f else 1f
                        val baseStroke = if (isSel) strokeWidth * 1.3f else strokeWidth
                        drawArc(
                            color = cat.color.copy(alpha = alpha),
                            startAngle = startAngle,
                            sweepAngle = sweep,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcSize,
                            style = Stroke(width = baseStroke, cap = StrokeCap.Round)
                        )
                        startAngle += sweep + gapDeg
                    }
                }

                // Centre area: a double tap opens the selected category and a single tap clears
                // the selection. With nothing selected, neither tap does anything.
                Column(
                    modifier = Modifier
                        .clip(CircleShape)
                        .combinedClickable(
                            onDoubleClick = { selected?.let(onCategoryClick) },
                            onClick = { if (selected != null) selectedIndex.value = null }
                        )
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (selected != null) {
                        Text(selected.emoji, fontSize = 20.sp)
                        Text(
                            String.format(Locale("pt", "BR"), "%.1f%%", selected.percentage),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.textPrimary
                        )
                        Text(
                            formatter.format(selected.totalSpent),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = selected.color,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // Without a selection, the centre shows the category count and the sum of
                        // every category's total.
                        val total = categories.fold(0.0) { acc, c -> acc + c.totalSpent }
                        Text("🛒", fontSize = 18.sp)
                        Text(
                            "${categories.size} categ.",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = palette.textPrimary
                        )
                        Text(
                            formatter.format(total),
                            fontSize = 9.sp,
                            color = palette.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // ── Right: Legend ─────────────────────────────────────
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Legend rows: a single tap toggles that category's highlight, and a double tap
                // selects it and opens it at once. Because a double-tap handler is set,
                // combinedClickable waits out the double-tap window before it reports a single
                // tap.
                categories.forEachIndexed { idx, cat ->
                    val isSelected = selectedIndex.value == idx
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .combinedClickable(
                                onDoubleClick = { selectedIndex.value = idx; onCategoryClick(cat) },
                                onClick = {
                                    selectedIndex.value = if (selectedIndex.value == idx) null else idx
                                }
                            ),
                        shape = RoundedCornerShape(8.dp),
                        color = if (isSelected) cat.color.copy(alpha = 0.22f) else Color.Transparent
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 6.dp, vertical = 3.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(cat.color)
                                )
                                Text(
                                    "${cat.emoji} ${cat.category}",
                                    fontSize = 11.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                    color = if (isSelected) cat.color else palette.textPrimary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Rounded to a whole percent with the Brazilian locale, so 24.6
                                // prints "25%".
                                Text(
                                    String.format(Locale("pt", "BR"), "%.0f%%", cat.percentage),
                                    fontSize = 9.5.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isSelected) cat.color else palette.textSecondary
                                )
                                Text(
                                    formatter.format(cat.totalSpent),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = palette.textSecondary
                                )
                            }
                        }
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "💡 1 toque: destaca • 2 toques: lista itens",
                fontSize = 8.5.sp,
                color = palette.textSecondary
            )
            // The shortcut to the item list exists only while a category is selected.
            if (selected != null) {
                Surface(
                    modifier = Modifier.clickable { onCategoryClick(selected) },
                    shape = RoundedCornerShape(6.dp),
                    color = selected.color.copy(alpha = 0.18f)
                ) {
                    Text(
                        "Ver itens de ${selected.category} ➔",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        color = selected.color,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Draws the twelve monthly totals as rounded bars, with a curve through their tops and a ring
 * marker on the selected month, over a row of invisible tap targets, one per month. The bars grow
 * from zero each time the data list changes, and nothing is drawn for an empty list.
 */
@Composable
fun MonthlyEvolutionBarLineChart(
    data: List<MonthlyData>,
    onMonthClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    if (data.isEmpty()) return

    var triggerAnim by remember { mutableStateOf(false) }
    val palette = glassPalette()
    val textPrimaryArgb = palette.textPrimary.toArgb()
    val textSecondaryArgb = palette.textSecondary.toArgb()
    val surface = palette.backgroundBase

    // Reinicia la animación de las barras cada vez que cambian los datos
    LaunchedEffect(data) {
        triggerAnim = false
        // Without this pause, the reset to false and the set to true would land before the next
        // frame, and the animation, still at 1, would not run again.
        delay(60)
        triggerAnim = true
    }

    val animProgress by animateFloatAsState(
        targetValue = if (triggerAnim) 1f else 0f,
        animationSpec = tween(750)
    )

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 2.dp)
        ) {
            // The largest month, with a floor of 10. The floor keeps the scale above zero for a
            // year of empty months and stops a tiny total from filling the whole height.
            val maxTotal = (data.maxOfOrNull { it.total }?.toFloat() ?: 10f).coerceAtLeast(10f)

            val pxPadding = 8.dp.toPx()
            val pxTopPadding = 8.dp.toPx()
            val pxBottomPadding = 16.dp.toPx()

            val drawableW = (size.width - (pxPadding * 2)).coerceAtLeast(1f)
            val drawableH = (size.height - pxTopPadding - pxBottomPadding).coerceAtLeast(1f)

            // Equal slots per month across the drawable width. The bar width is 45% of a slot,
            // clamped to 4–10dp, so wide charts keep thin bars and narrow charts keep bars
            // visible.
            val slotWidth = drawableW / data.size
            val barW = (slotWidth * 0.45f).coerceIn(4.dp.toPx(), 10.dp.toPx())

            val linePoints = mutableListOf<Offset>()

            // Bar height is the total's share of the scale times the animation progress: 500 out
            // of a 1000 maximum in 200px of height is 100px at full progress. A positive total
            // never drops below 3dp, even at the start of the animation, while an empty month
            // stays at a fixed 2dp.
            data.forEachIndexed { index, item ->
                val xCenter = pxPadding + (index * slotWidth) + (slotWidth / 2f)

                // Los meses sin ventas muestran una barra mínima
                val barH = if (item.total > 0) {
                    (item.total.toFloat() / maxTotal * drawableH * animProgress).coerceAtLeast(3.dp.toPx())
                } else {
                    2.dp.toPx()
                }

                // Canvas y grows downward, so a bar's top is the bottom of the drawable area minus
                // the bar's height.
                val yPosition = pxTopPadding + (drawableH - barH)

                // The selected month is drawn in full accent, other months with spending at 40%
                // alpha, and empty months in faint grey.
                val chartColor = if (item.isSelected) {
                    palette.accentBlue
                } else if (item.total > 0) {
                    palette.accentBlue.copy(alpha = 0.4f)
                } else {
                    palette.textSecondary.copy(alpha = 0.22f)
                }

                drawRoundRect(
                    color = chartColor,
                    topLeft = Offset(xCenter - barW / 2f, yPosition),
                    size = Size(barW, barH),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.5f.dp.toPx(), 2.5f.dp.toPx())
                )

                // Line points sit on each bar's top and animate with it. Empty months pin their
                // point to the baseline rather than to the 2dp stub.
                linePoints.add(Offset(xCenter, if (item.total > 0) yPosition else pxTopPadding + drawableH))

                // Month labels are drawn on the Android canvas with a Paint, bold and in the
                // primary colour for the selected month.
                drawContext.canvas.nativeCanvas.apply {
                    val paint = android.graphics.Paint().apply {
                        color = if (item.isSelected) textPrimaryArgb else textSecondaryArgb
                        textSize = 7.5f.dp.toPx()
                        typeface = if (item.isSelected) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
                        textAlign = android.graphics.Paint.Align.CENTER
                    }
                    drawText(item.monthLabel, xCenter, size.height - 2.dp.toPx(), paint)
                }
            }

            // Línea curva que une la parte superior de las barras
            if (linePoints.size > 1) {
                val vectorPath = Path()
                vectorPath.moveTo(linePoints.first().x, linePoints.first().y)

                for (i in 1 until linePoints.size) {
                    val p1 = linePoints[i - 1]
                    val p2 = linePoints[i]
                    val cx = (p1.x + p2.x) / 2f
                    // Both control points share the midpoint x, so each segment leaves and enters
                    // its points horizontally. The curve's y always stays between the y values of
                    // its two neighbouring points.
                    vectorPath.cubicTo(cx, p1.y, cx, p2.y, p2.x, p2.y)
                }

                drawPath(
                    path = vectorPath,
                    color = palette.accentGreen.copy(alpha = 0.9f),
                    style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round)
                )

                // The marker is drawn only when a month is selected: a filled accent dot covered
                // by a smaller dot in the background colour, which reads as a ring.
                val activeIdx = data.indexOfFirst { it.isSelected }
                if (activeIdx != -1) {
                    val selectedPt = linePoints[activeIdx]
                    drawCircle(
                        color = palette.accentBlue,
                        radius = 3.5f.dp.toPx(),
                        center = selectedPt
                    )
                    drawCircle(
                        color = surface,
                        radius = 1.6f.dp.toPx(),
                        center = selectedPt
                    )
                }
            }
        }

        // Capas invisibles que capturan el clic sobre cada mes
        Row(
            modifier = Modifier
                .fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each month gets an equal share of the full width and reports its 1-based monthIndex.
            data.forEach { item ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { onMonthClick(item.monthIndex) }
                )
            }
        }
    }
}

/**
 * Draws category totals as a segmented ring whose slices divide 360° by spend. The slices grow
 * together around from the top when the list changes, and the largest category's share is written
 * in the middle.
 */
@Composable
fun ModernCategoryDonut(
    categories: List<CategorySum>,
    modifier: Modifier = Modifier
) {
    if (categories.isEmpty()) return

    // The sum used for every slice and for the centre percentage.
    val totalAmount = categories.sumOf { it.totalSpent }
    var startAnimation by remember { mutableStateOf(false) }
    val centerTextArgb = glassPalette().textPrimary.toArgb()

    // Ejecutar la animación en el lienzo al montar u actualizar la vista
    LaunchedEffect(categories) {
        startAnimation = false
        // The 80ms pause lets the reset to false take effect, so the slices sweep again from zero.
        delay(80)
        startAnimation = true
    }

    val animatedProgress by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(durationMillis = 900)
    )

    // Paleta de colores de 7 segmentos
    val chartColors = listOf(
        Color(0xFF38BDF8), // Azul cielo
        Color(0xFFFB923C), // Naranja
        Color(0xFFA855F7), // Morado
        Color(0xFF4ADE80), // Verde
        Color(0xFFF43F5E), // Rosa
        Color(0xFFFACC15), // Amarillo
        Color(0xFF64748B)  // Gris pizarra
    )

    Canvas(
        modifier = modifier.padding(6.dp)
    ) {
        // Dibujar el arco segmentado continuo (sin anillo de fondo)
        val canvasStrokeWidth = 24.dp.toPx()
        val radius = (size.minDimension - canvasStrokeWidth) / 2f
        val centerPoint = Offset(size.width / 2f, size.height / 2f)

        var currentAngle = -90f // Empezamos apuntando hacia arriba (12 en punto)

        // A slice is its share of 360° scaled by the progress: 300.0 out of 1200.0 gives 90° at
        // the end and 45° halfway. All slices scale together, so the ring closes only at full
        // progress.
        categories.forEachIndexed { index, catSum ->
            val sliceAngle = (catSum.totalSpent / totalAmount * 360f).toFloat() * animatedProgress
            // Colours cycle through the seven entries, so the eighth category reuses the first
            // colour.
            val arcColor = chartColors[index % chartColors.size]

            drawArc(
                color = arcColor,
                startAngle = currentAngle,
                sweepAngle = sliceAngle,
                useCenter = false,
                topLeft = Offset(
                    centerPoint.x - radius,
                    centerPoint.y - radius
                ),
                size = Size(
                    width = radius * 2,
                    height = radius * 2
                ),
                style = Stroke(
                    width = canvasStrokeWidth,
                    cap = StrokeCap.Butt // Cortes limpios entre arcos
                )
            )

            currentAngle += sliceAngle
        }

        // Porcentaje de la categoría dominante al centro, casi al final de la animación
        val dominantCat = categories.maxByOrNull { it.totalSpent }
        if (dominantCat != null && animatedProgress > 0.8f) {
            // The share is truncated, not rounded, so 66.9% shows as 66%.
            val percentageText = "${(dominantCat.totalSpent / totalAmount * 100).toInt()}%"
            val textPaint = android.graphics.Paint().apply {
                color = centerTextArgb
                textSize = 18.dp.toPx()
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                textAlign = android.graphics.Paint.Align.CENTER
            }
            drawContext.canvas.nativeCanvas.drawText(
                percentageText,
                centerPoint.x,
                centerPoint.y + (6.dp.toPx()),
                textPaint
            )
        }
    }
}

/**
 * Draws a product's unit prices in list order as a smoothed line with a gradient fill. Each point
 * gets a dot, a drop line and, where space allows, a price label and a dd/MM date label. Points
 * and labels appear left to right as the animation advances, while the curve itself appears at
 * once.
 */
@Composable
fun CompactPriceLineChart(data: List<PriceHistory>, lineColor: Color, modifier: Modifier = Modifier) {
    if (data.isEmpty()) return
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    val dateFormat = remember { SimpleDateFormat("dd/MM", Locale("pt", "BR")) }
    var animationStarted by remember { mutableStateOf(false) }
    val palette = glassPalette()
    val textPrimaryColor = palette.textPrimary.toArgb()
    val textSecondaryColor = palette.textSecondary.toArgb()
    val gridLineColor = palette.textSecondary.copy(alpha = 0.20f)
    val pointInnerColor = palette.backgroundBase

    LaunchedEffect(data) {
        animationStarted = false
        delay(60)
        animationStarted = true
    }

    val animationProgress by animateFloatAsState(
        targetValue = if (animationStarted) 1f else 0f,
        animationSpec = tween(durationMillis = 850),
    )

    Canvas(modifier = modifier.padding(horizontal = 4.dp, vertical = 2.dp)) {
        val maxVal = data.maxOfOrNull { it.unitPrice }?.toFloat() ?: 1f
        val nominalMinVal = data.minOfOrNull { it.unitPrice }?.toFloat() ?: 0f
        // The lower bound sits 8% below the cheapest price, which lifts the lowest point off the
        // bottom. Prices of 10.0 and 12.0 give a floor of 9.2, placing 10.0 at 0.8 / 2.8 ≈ 29% of
        // the height and 12.0 at the top.
        val minVal = nominalMinVal * 0.92f

        val paddingHorizontal = 24.dp.toPx()
        val paddingTop = 18.dp.toPx()
        val paddingBottom = 18.dp.toPx()
        val drawWidth = (size.width - paddingHorizontal * 2).coerceAtLeast(1f)
        val drawHeight = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)

        // Points spread evenly from the left padding. A single point sits at the left padding, and
        // half the width serves only for the label spacing test.
        val stepX = if (data.size > 1) drawWidth / (data.size - 1) else drawWidth / 2

        val pointsList = mutableListOf<Offset>()
        data.forEachIndexed { index, priceHist ->
            val x = paddingHorizontal + index * stepX
            // The range has a floor of 0.2 so equal prices do not divide by zero: three prices of
            // 2.0 span 0.16, which is raised to 0.2, and plot at 80% of the height. The result is
            // then clamped to the plot area.
            val progressVal = (priceHist.unitPrice.toFloat() - minVal) / (maxVal - minVal).coerceAtLeast(0.2f)
            val y = paddingTop + (drawHeight - (progressVal * drawHeight).coerceIn(0f, drawHeight))
            pointsList.add(Offset(x, y))
        }

        if (pointsList.isEmpty()) return@Canvas

        // The fill follows the same curve as the line and drops at both ends to a base 4dp below
        // the plot bottom before closing.
        val fillPath = Path().apply {
            val firstPoint = pointsList.first()
            val baseY = size.height - paddingBottom + 4.dp.toPx()
            moveTo(firstPoint.x, baseY)
            lineTo(firstPoint.x, firstPoint.y)
            for (i in 1 until pointsList.size) {
                val p1 = pointsList[i - 1]
                val p2 = pointsList[i]
                val controlX = (p1.x + p2.x) / 2f
                cubicTo(controlX, p1.y, controlX, p2.y, p2.x, p2.y)
            }
            lineTo(pointsList.last().x, baseY)
            close()
        }

        // The gradient's top alpha scales with the animation, so the fill fades in from
        // transparent.
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(lineColor.copy(alpha = 0.22f * animationProgress), Color.Transparent),
                startY = paddingTop,
                endY = size.height - paddingBottom,
            ),
        )

        val curvePath = Path().apply {
            moveTo(pointsList.first().x, pointsList.first().y)
            for (i in 1 until pointsList.size) {
                val p1 = pointsList[i - 1]
                val p2 = pointsList[i]
                val controlX = (p1.x + p2.x) / 2f
                cubicTo(controlX, p1.y, controlX, p2.y, p2.x, p2.y)
            }
        }

        drawPath(
            path = curvePath,
            color = lineColor,
            style = Stroke(width = 2.5f.dp.toPx(), cap = StrokeCap.Round),
        )

        // Points shown so far: one more than progress × count, capped at the count. With 5 points,
        // a progress of 0.5 shows 3, and a progress of 0 still shows the first.
        val revealIndex = (pointsList.size * animationProgress).toInt() + 1
        val visibleCount = revealIndex.coerceAtMost(pointsList.size)
        // Labels count as fitting when points are at least 28dp apart. Labels are thinned only
        // when there are more than 8 points and they don't fit.
        val labelsFit = stepX >= 28.dp.toPx()
        val hideDenseLabels = data.size > 8 && !labelsFit

        for (i in 0 until visibleCount) {
            val pt = pointsList[i]
            drawLine(
                color = gridLineColor,
                start = pt,
                end = androidx.compose.ui.geometry.Offset(pt.x, size.height - 12.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
            )

            drawCircle(color = lineColor, radius = 4.dp.toPx(), center = pt)
            drawCircle(color = pointInnerColor, radius = 2.dp.toPx(), center = pt)

            val shouldDrawText = if (!hideDenseLabels) {
                true
            } else {
                // When thinned, the first point, the last point and the even-indexed points keep
                // their labels: 12 points label indices 0, 2, 4, 6, 8, 10 and 11.
                i == 0 || i == pointsList.size - 1 || (i % 2 == 0)
            }

            if (shouldDrawText) {
                drawContext.canvas.nativeCanvas.also { canvas ->
                    val pricePaint = Paint().apply {
                        this.color = textPrimaryColor
                        this.textSize = 9.dp.toPx()
                        this.typeface = Typeface.DEFAULT_BOLD
                        this.textAlign = Paint.Align.CENTER
                    }
                    // The price text sits 6dp above the point. The date at the bottom comes from
                    // the point's timestamp in the device's time zone, formatted dd/MM.
                    canvas.drawText(currencyFormat.format(data[i].unitPrice), pt.x, pt.y - 6.dp.toPx(), pricePaint)

                    val datePaint = Paint().apply {
                        this.color = textSecondaryColor
                        this.textSize = 8.5f.dp.toPx()
                        this.typeface = Typeface.DEFAULT
                        this.textAlign = Paint.Align.CENTER
                    }
                    canvas.drawText(dateFormat.format(Date(data[i].timestamp)), pt.x, size.height - 1.dp.toPx(), datePaint)
                }
            }
        }
    }
}

private fun readExpandedState(expanded: MutableState<Boolean>): Boolean {
    return expanded.value
}

private fun writeExpandedState(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Retorna um emoji representativo para o produto com base no seu nome ou categoria.
 * Prioridade: palavras-chave no nome do produto > categoria do banco > emoji genérico.
 */
fun getProductEmoji(name: String, category: String? = null): String {
    // Uppercases, then strips the common Portuguese accents and the cedilla so keywords match
    // plain letters: "pão francês" becomes "PAO FRANCES".
    val n = name.uppercase()
        .replace("Á", "A").replace("Ã", "A").replace("Â", "A")
        .replace("É", "E").replace("Ê", "E")
        .replace("Í", "I")
        .replace("Ó", "O").replace("Õ", "O").replace("Ô", "O")
        .replace("Ú", "U")
        .replace("Ç", "C")

    // ── Laticínios & Frios ────────────────────────────────────────────────────
    if (n.contains("AZEIT") || n.contains("AZT") || n.contains("OLEO") || n.contains("OLIVA")) return "🫒"
    // Checks run top to bottom and the first match wins, so a name that matches several groups
    // gets the emoji of the earliest one. Matches are substrings found anywhere in the name.
    if (n.contains("MUSS") || n.contains("QUEIJ") || n.contains("PARMES") || n.contains("PRATO") || n.contains("PROVOL")) return "🧀"
    if (n.contains("LEIT") || n.contains("LTE") || n.contains("IOG") || n.contains("YOG") || n.contains("REQUEIJ") || n.contains("MANTEIG") || n.contains("MARGAR")) return "🥛"
    if (n.contains("CHOC") || n.contains("DREAMS") || n.contains("CACAU") || n.contains("BOMBOM") || n.contains("TABLET") || n.contains("BARRA")) return "🍫"
    if (n.contains("BISC") || n.contains("BOLACH") || n.contains("COOKIE") || n.contains("WAFER")) return "🍪"
    if (n.contains("SORVET") || n.contains("PICOLE")) return "🍦"
    if (n.contains("BALA") || n.contains("DOCE") || n.contains("PUDIM")) return "🍬"

    // ── Mercearia ─────────────────────────────────────────────────────────────
    if (n.contains("ARR") || n.contains("ARROZ")) return "🌾"
    if (n.contains("FEIJ") || n.contains("LENTILH") || n.contains("GRAO")) return "🫘"
    if (n.contains("MILH") || n.contains("PIPOC") || n.contains("CANJIC")) return "🌽"
    if (n.contains("TRIGO") || n.contains("FARINH") || n.contains("AMIDO") || n.contains("AVEIA")) return "🌾"
    if (n.contains("MACARR") || n.contains("MASSA") || n.contains("ESPAG") || n.contains("MIOJO")) return "🍝"
    // "PAO FRANCES" matches none of the earlier keywords and returns the bread emoji here.
    if (n.contains("PAO") || n.contains("TORRAD") || n.contains("BAGUET") || n.contains("CROISS") || n.contains("BOLO")) return "🍞"

    // ── Açougue ───────────────────────────────────────────────────────────────
    if (n.contains("CARN") || n.contains("BIFE") || n.contains("PICANH") || n.contains("ALCATR") || n.contains("ACEM") ||
        n.contains("PATINH") || n.contains("COSTEL") || n.contains("MAMINH") || n.contains("COXAO") ||
        n.contains("CONTRA") || n.contains("FILE") || n.contains("MOIDA")) return "🥩"
    if (n.contains("FRANG") || n.contains("COXA") || n.contains("SOBRECOXA") || n.contains("PEITO") || n.contains("ASA")) return "🍗"
    if (n.contains("PEIX") || n.contains("TILAP") || n.contains("SALMAO") || n.contains("SARD") || n.contains("ATUN") || n.contains("CAMARAO")) return "🐟"
    if (n.contains("LING") || n.contains("CALAB") || n.contains("SALS") || n.contains("BACON") || n.contains("PRESUNT")) return "🥓"
    if (n.contains("OVO") || n.contains("OVOS")) return "🥚"

    // ── Hortifrúti ────────────────────────────────────────────────────────────
    if (n.contains("BANAN")) return "🍌"
    if (n.contains("MACA")) return "🍎"
    if (n.contains("LARA") || n.contains("TANG")) return "🍊"
    if (n.contains("UVA")) return "🍇"
    if (n.contains("MAMAO") || n.contains("MAMP")) return "🥭"
    if (n.contains("MELA") || n.contains("MELANC")) return "🍉"
    if (n.contains("LIMAO")) return "🍋"
    if (n.contains("TOMAT")) return "🍅"
    if (n.contains("BATAT") || n.contains("BTT")) return "🥔"
    if (n.contains("CEBOL")) return "🧅"
    if (n.contains("ALHO")) return "🧄"
    if (n.contains("CENOUR")) return "🥕"
    if (n.contains("ALFAC") || n.contains("VERDUR") || n.contains("COUVE") || n.contains("SALAD")) return "🥬"

    // ── Bebidas ───────────────────────────────────────────────────────────────
    if (n.contains("CERV") || n.contains("CHOPP") || n.contains("HEINEKEN") || n.contains("AMSTEL") || n.contains("BRAHMA") || n.contains("SKOL")) return "🍺"
    if (n.contains("VINH")) return "🍷"
    if (n.contains("REFR") || n.contains("COCA") || n.contains("PEPSI") || n.contains("GUARAN")) return "🥤"
    if (n.contains("SUCO") || n.contains("NECTAR")) return "🧃"
    if (n.contains("AGUA")) return "💧"
    if (n.contains("CAFE") || n.contains("CAPPUCC")) return "☕"

    // ── Higiene & Limpeza ─────────────────────────────────────────────────────
    if (n.contains("SBT") || n.contains("SAB") || n.contains("SABONETE")) return "🧼"
    if (n.contains("DETERG") || n.contains("LIMP") || n.contains("AMAC") || n.contains("DESINF") || n.contains("ALCOOL") || n.contains("CLORO") || n.contains("AGUA SANIT") || n.contains("LAVA")) return "🧴"
    if (n.contains("PAPEL") || n.contains("HIGIEN")) return "🧻"
    if (n.contains("PASTA") || n.contains("CREME DENT") || n.contains("DENTIF") || n.contains("ESCOVA")) return "🪥"
    if (n.contains("SHAMP") || n.contains("CONDIC")) return "🧴"

    // ── Fallback por categoria do banco ───────────────────────────────────────
    if (category != null && category.contains("Horti", ignoreCase = true)) return "🍎"
    // The category fallbacks run only when no name keyword matched. && binds tighter than ||, so
    // each null check guards its own contains call.
    if (category != null && category.contains("Açougue", ignoreCase = true) || category != null && category.contains("Carne", ignoreCase = true)) return "🥩"
    if (category != null && category.contains("Padaria", ignoreCase = true)) return "🍞"
    if (category != null && category.contains("Limpeza", ignoreCase = true)) return "🧴"
    if (category != null && category.contains("Bebida", ignoreCase = true)) return "🥤"
    if (category != null && category.contains("Frio", ignoreCase = true) || category != null && category.contains("Laticínio", ignoreCase = true)) return "🧀"

    // The generic bag is used when neither the name nor the category matched, including when the
    // category is null.
    return "🛍️"
}

/**
 * Parses a number written with either a dot or a comma as the decimal mark, after removing "R$"
 * and surrounding blanks. It returns null for null, blank or unparseable text. When only a comma
 * is present, the product name decides part of the reading, as traced in the branches below.
 */
fun parseFlexibleDoubleForId(value: String?, productName: String): Double? {
    val normalized = value?.trim()?.replace("R$", "")?.trim() ?: return null
    if (normalized.isBlank()) return null
    // Anything the standard double parser accepts returns here. For example, "1.500" comes back as
    // 1.5 and never reaches the dot rules further down.
    try {
        return normalized.toDouble()
    } catch (_: NumberFormatException) {
    }

    // With both separators, the one that appears last is the decimal mark. In "1.234,56" the last
    // comma follows the last dot, so the dots are removed and the comma becomes a dot, giving
    // 1234.56. "1,234.56" just loses its commas, also giving 1234.56.
    if (normalized.contains(",") && normalized.contains(".")) {
        val probablyBrFormat = normalized.lastIndexOf(",") > normalized.lastIndexOf(".")
        val parsed = if (probablyBrFormat) {
            normalized.replace(".", "").replace(",", ".")
        } else {
            normalized.replace(",", "")
        }
        return parsed.toDoubleOrNull()
    }

    // Comma only. If the product name has no comma, two or three digits after the comma are
    // decimals: "12,50" gives 12.5 and "1,500" gives 1.5. If the name does contain a comma, three
    // digits mean thousands, so "1,500" gives 1500.0; one digit after the comma is read as
    // decimals.
    if (normalized.contains(",")) {
        val noComma = !productName.contains(",")
        val rightLen = normalized.substringAfter(",").length
        return when {
            noComma && (rightLen == 2 || rightLen == 3) -> normalized.replace(",", ".").toDoubleOrNull()
            rightLen == 3 -> normalized.replace(",", "").toDoubleOrNull()
            rightLen == 1 -> normalized.replace(",", ".").toDoubleOrNull()
            else -> normalized.replace(",", ".").toDoubleOrNull()
        }
    }

    // Dot only, reached only for text the standard parser rejected. "1.234.567" has seven
    // characters after its first dot, so all dots are removed, giving 1234567.0.
    if (normalized.contains(".")) {
        val rightLen = normalized.substringAfter(".").length
        return when (rightLen) {
            3 -> normalized.replace(".", "").toDoubleOrNull()
            2, 1 -> normalized.toDoubleOrNull()
            else -> normalized.replace(".", "").toDoubleOrNull()
        }
    }

    // Text with no separator that the standard parser also rejected, such as letters, ends here as
    // null.
    return null
}

/**
 * An Int's decimal string always parses on the first try, so a value yields that number as a
 * Double and null yields null.
 */
fun parseFlexibleDoubleForId(value: Int?, productName: String): Double? {
    return parseFlexibleDoubleForId(value?.toString(), productName)
}

// Picks an icon for a store from keywords in its name.
fun getEstablishmentIcon(name: String): androidx.compose.ui.graphics.vector.ImageVector {
    // Keyword order settles ties: pharmacy words are checked before restaurant and market words,
    // so "SUPER FARM X" gets the pharmacy icon even though it contains "SUPER".
    val nameUpper = name.uppercase()
    return when {
        nameUpper.contains("DROGA") || nameUpper.contains("FARM") || nameUpper.contains("MEDIC") || nameUpper.contains("PAGUEMENOS") -> Icons.Default.LocalPharmacy
        nameUpper.contains("REST") || nameUpper.contains("CHOCOL") || nameUpper.contains("CACAU") || nameUpper.contains("LANCH") || nameUpper.contains("BURGER") || nameUpper.contains("PIZZA") -> Icons.Default.Restaurant
        nameUpper.contains("MERCAD") || nameUpper.contains("SUPER") || nameUpper.contains("HIPER") || nameUpper.contains("ATACAD") || nameUpper.contains("ASSAI") || nameUpper.contains("CARREFOUR") -> Icons.Default.ShoppingCart
        else -> Icons.Default.Storefront
    }
}

// Returns a (background, foreground) colour pair for a store, using the same keywords as the icon.
fun getEstablishmentColors(name: String): Pair<Color, Color> {
    val nameUpper = name.uppercase()
    // Uses the same keyword groups, in the same order, as getEstablishmentIcon, so a store's
    // colours always match its icon.
    return when {
        // Pharmacies: light red / red
        nameUpper.contains("DROGA") || nameUpper.contains("FARM") || nameUpper.contains("MEDIC") || nameUpper.contains("PAGUEMENOS") -> 
            Pair(Color(0xFFFEE2E2), Color(0xFFDC2626))
        
        // Restaurants and chocolate shops: light amber / amber
        nameUpper.contains("REST") || nameUpper.contains("CHOCOL") || nameUpper.contains("CACAU") || nameUpper.contains("LANCH") || nameUpper.contains("BURGER") || nameUpper.contains("PIZZA") -> 
            Pair(Color(0xFFFEF3C7), Color(0xFFD97706))
        
        // Supermarkets and hypermarkets: light green / green
        nameUpper.contains("MERCAD") || nameUpper.contains("SUPER") || nameUpper.contains("HIPER") || nameUpper.contains("ATACAD") || nameUpper.contains("ASSAI") || nameUpper.contains("CARREFOUR") -> 
            Pair(Color(0xFFD1FAE5), Color(0xFF059669))
            
        // Other stores: light indigo / sky blue
        else -> 
            Pair(Color(0xFFE0E7FF), Color(0xFF38BDF8))
    }
}
