/*
 * Builds a vertically scrolling reports screen from a fixed stack of glass cards: a month
 * selector, two side-by-side summary cards, daily evolution, an optional category breakdown,
 * highest-cost products and establishments, closed by a navigation-bar spacer. The class keeps
 * every value, color and state holder it gets at construction, and invoke forwards them to one
 * section function per card. Mutable holders such as selectedMonth, selectedProductForHistory and
 * isHistoryOnlyCurrentMonth are handed to more than one section, so a change written by one card
 * recomposes every card that reads the same holder.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.CategoryHelper

import java.text.NumberFormat

/**
 * Plain values such as currentMonthTotal, diffMoM and selectedYear are fixed for an instance, so
 * showing new figures needs a new instance. The State and MutableState holders are read only when
 * a section reads them, so their changes reach the screen without rebuilding it.
 */
class ReportsScreenPaddedContent(
    private val selectedMonth: MutableIntState,
    private val cardDark: Color,
    private val expandedMonthDropdown: MutableState<Boolean>,
    private val monthNamesFull: List<String>,
    private val selectedYear: Int,
    private val textPrimary: Color,
    private val accentBlue: Color,
    private val formatter: NumberFormat,
    private val currentMonthTotal: Double,
    private val diffMoM: Double,
    private val accentGreen: Color,
    private val textSecondary: Color,
    private val prevMonthTotal: State<Double>,
    private val accentCoral: Color,
    private val prevMonthName: String,
    private val monthlyEvolutionList: List<MonthlyData>,
    private val dailyEvolutionList: List<DailyData>,
    private val todayDay: Int?,
    private val daysInMonth: Int,
    private val selectedDayForDetail: MutableState<Int>,
    private val cardDarkVariant: Color,
    private val monthItems: State<List<ShoppingItem>>,
    private val viewModel: ShoppingViewModel,
    private val categoryForDetailModal: MutableState<CategoryDetailData?>,
    private val highestCostProducts: State<List<ProductReport>>,
    private val selectedProductForHistory: MutableState<String?>,
    private val isHistoryOnlyCurrentMonth: MutableState<Boolean>,
    private val priceHistoryData: State<List<PriceHistory>>,
    private val establishmentReports: List<EstablishmentReport>,
    private val productSearchQuery: MutableState<String>,
    private val allProductSuggestions: State<List<ProductSuggestion>>,
    private val isProductSearchVisible: MutableState<Boolean>,
    private val activeBasketTab: MutableState<BasketAnalysisTab>,
    private val palette: GlassPalette,
    private val productToUnify: MutableState<String?>,
    private val productForPurchasesModal: MutableState<String?>,
    private val establishmentForPurchasesModal: MutableState<EstablishmentReport?>
) {
    // As an invoke operator, an instance can be called like a composable lambda taking
    // PaddingValues, so it can be passed directly where such content is expected.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied before verticalScroll, so that inset stays fixed while
        // content scrolls. The 14/8 dp padding comes after the scroll, so it scrolls with the
        // cards, and spacedBy(10.dp) puts the gaps between cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Reading monthItems.value here subscribes this composition to the month's items. The
            // read value is also the key that decides when the category breakdown is recomputed.
            val calculationItems = monthItems.value

            // ── CABECERA ──────────────────────────────────────────────────────
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                elevated = true,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
            ) {

                    // The month index and the dropdown flag are passed as mutable holders, so this
                    // header can change them. The year is a plain Int and cannot change from here.
                    monthSelectorSection(
                        selectedMonth, cardDark, expandedMonthDropdown,
                        monthNamesFull, selectedYear, textPrimary, accentBlue
                    )

            }

            // ── CONTROL DE ANALISIS: RESUMEN Y TENDENCIA ───────────────────────
            Row(modifier = Modifier.height(108.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The weights 1.05 and 1.95 split the row width, after the 8 dp gap, about 35% to
                // 65% (1.05 / 3.0 = 0.35). fillMaxHeight inside the 108 dp row gives both cards
                // the same height.
                GlassSurface(
                    modifier = Modifier.weight(1.05f).fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    highlighted = true,
                    highlightColor = accentBlue,
                    contentPadding = PaddingValues(11.dp)
                ) {

                        // The previous month total goes in as a State rather than its value, so
                        // its read happens inside the section and only that part recomposes when
                        // it changes.
                        summaryCardsLeft(
                            formatter, currentMonthTotal, textPrimary, diffMoM,
                            accentGreen, textSecondary, prevMonthTotal, accentCoral,
                            prevMonthName
                        )

                }
                // This is the wider card of the row.
                GlassSurface(
                    modifier = Modifier.weight(1.95f).fillMaxHeight(),
                    shape = RoundedCornerShape(18.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                ) {

                        // This chart receives the same selectedMonth holder as the header, so both
                        // always show the same month.
                        summaryCardsRight(
                            monthlyEvolutionList, selectedYear, textSecondary,
                            accentBlue, selectedMonth
                        )

                }
            }

            // ── EVOLUCION DIARIA ──────────────────────────────────────────────
            GlassSurface(
                modifier = Modifier.fillMaxWidth().height(185.dp),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(12.dp),
            ) {

                    // selectedDayForDetail is passed as a mutable holder, so the section can write
                    // a chosen day. The card has a fixed 185 dp height whatever the number of
                    // days.
                    dailyEvolutionSection(
                        dailyEvolutionList, todayDay, daysInMonth,
                        selectedDayForDetail, accentBlue, cardDarkVariant,
                        textPrimary, textSecondary, formatter
                    )

            }

            // ── DISTRIBUCION POR CATEGORIA ────────────────────────────────────
            val categoryBreakdown = remember(calculationItems) { categoryBreakdown(calculationItems) }
            // The breakdown is computed from calculationItems and recomputed only when that key
            // changes. This card is the only one skipped when it has no data; the daily, product
            // and establishment cards are always drawn.
            if (categoryBreakdown.isNotEmpty()) {
                // Unlike the fixed-height cards, this card takes the height its content needs.
                GlassSurface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    contentPadding = PaddingValues(12.dp),
                ) {

                        // categoryForDetailModal is a mutable holder, so this section can set
                        // which category is shown in detail. It also receives the viewModel.
                        categoryBreakdownSection(
                            categoryBreakdown, formatter, accentBlue, textPrimary,
                            textSecondary, viewModel, categoryForDetailModal
                        )

                }
            }

            // ── PRODUCTOS MAS CAROS ───────────────────────────────────────────
            GlassSurface(
                modifier = Modifier.fillMaxWidth().height(175.dp),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(12.dp),
            ) {

                    // selectedProductForHistory and isHistoryOnlyCurrentMonth are the same holders
                    // given to the establishment section below. A product or period chosen in
                    // either card is therefore seen by both, and priceHistoryData is read together
                    // with them.
                    categoryListSection(
                        accentBlue, cardDarkVariant, highestCostProducts,
                        selectedProductForHistory, textPrimary, cardDark,
                        isHistoryOnlyCurrentMonth, textSecondary,
                        priceHistoryData, formatter
                    )

            }

            // ── ESTABLECIMIENTOS ──────────────────────────────────────────────
            GlassSurface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
            ) {

                    // This is the only section given the search query, the suggestion list, the
                    // basket tab and the palette. It also receives highestCostProducts and three
                    // modal holders (unify, product purchases and establishment purchases) that it
                    // can set. After this card, a Spacer with navigationBarsPadding keeps the last
                    // card above the system navigation bar.
                    establishmentSection(
                        establishmentReports, highestCostProducts, productSearchQuery,
                        allProductSuggestions, textPrimary, accentBlue,
                        isProductSearchVisible, activeBasketTab, palette, textSecondary, selectedProductForHistory,
                        productToUnify, productForPurchasesModal, cardDarkVariant, formatter,
                        accentCoral, isHistoryOnlyCurrentMonth, establishmentForPurchasesModal
                    )

            }

                // ── MARGEN INFERIOR NAV BAR ───────────────────────────────────────
            Spacer(Modifier.navigationBarsPadding().height(12.dp))
            }
    }
}
