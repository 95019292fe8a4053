/*
 * Draws one lazy-list entry: a title row and a horizontally scrolling row of months for the
 * selected year. The constructor takes all the state and callbacks, and invoke runs inside the
 * parent list's LazyItemScope. The month cards themselves come from MonthHistoryRowContent, which
 * gets the same names, sessions, formatter, palette and click callback. This class only adds the
 * layout around those cards.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

/**
 * monthListState comes from outside, so the caller owns the LazyRow's scroll position rather than
 * this item.
 */
internal class MonthSelectorItem(
    private val monthListState: LazyListState,
    private val selectedYear: Int,
    private val palette: GlassPalette,
    private val monthNames: List<String>,
    private val sessions: List<ShoppingSession>,
    private val currentMonthYear: String,
    private val currencyFormatter: NumberFormat,
    private val onMonthClick: (String) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        with(itemScope) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween puts the title at the start and the label at the end. The 20 dp
                // side padding lines up with the LazyRow's content padding below.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The selected year appears in parentheses after the fixed title text.
                    Text(
                        text = "Histórico de Meses ($selectedYear)",
                        color = palette.textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "Ver por mês",
                        color = palette.accentBlue,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Using contentPadding instead of Modifier padding insets the first and last card
                // by 20 dp while still letting cards scroll to the screen edges. Cards sit 10 dp
                // apart.
                LazyRow(
                    state = monthListState,
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // A new MonthHistoryRowContent is built and then called at once with this
                    // LazyListScope receiver, so its items go straight into this LazyRow.
                    MonthHistoryRowContent(
                        monthNames = monthNames,
                        selectedYear = selectedYear,
                        sessions = sessions,
                        currentMonthYear = currentMonthYear,
                        currencyFormatter = currencyFormatter,
                        palette = palette,
                        onMonthClick = onMonthClick
                    )(this)
                }
            }
        }
    }
}
