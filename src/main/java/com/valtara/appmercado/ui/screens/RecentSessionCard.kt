/*
 * Draws one stored shopping session as a tappable glass card in the recent list. isSelected drives
 * both the card's blue highlight and a leading check button wired to onToggleSelect. The session's
 * name, import badge, formatted date and total are read straight from the entity. The date and
 * currency formatters come from the caller, and every user action is passed back through the
 * callbacks.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One recent list: market, date, NFC-e badge and total. A tap and a long press go to the caller;
 * the calendar (when onEditDateClick is given) opens the date picker, the bin asks to delete.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RecentSessionCard(
    session: ShoppingSession,
    isSelected: Boolean,
    currencyFormatter: NumberFormat,
    timeDisplayFormatter: SimpleDateFormat,
    palette: GlassPalette,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggleSelect: () -> Unit,
    onDeleteClick: () -> Unit,
    onEditDateClick: ((Long) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Read here during composition because the calendar button's handler needs a Context and is
    // built outside any composable scope.
    val context = LocalContext.current
    // The click handlers sit on the whole surface, so a tap or long press anywhere outside the
    // icon buttons reaches onClick or onLongPress; the end padding is smaller because the trailing
    // icon buttons bring their own touch area.
    GlassSurface(
        modifier = modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = onLongPress),
        shape = RoundedCornerShape(18.dp),
        highlighted = isSelected,
        highlightColor = palette.accentBlue,
        elevation = 3.dp,
        contentPadding = PaddingValues(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The check button exists only in the selected state, so an unselected card has no
            // in-card way to toggle selection; the long press is the only other route.
            if (isSelected) {
                // Keyed on onToggleSelect, so the wrapper is rebuilt only when the caller passes a
                // different callback.
                IconButton(onClick = remember(onToggleSelect) { RecentSessionCardToggleSelect(onToggleSelect) }) {
                    Icon(Icons.Default.CheckCircle, contentDescription = "Selecionada", tint = palette.accentBlue)
                }
            }
            // Weight 1 makes this column take all width left after the total and icons, which
            // keeps those pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null establishment name falls back to a fixed label; weight with fill
                    // false lets the name shrink and ellipsize while the badge stays right after
                    // it.
                    Text(
                        session.establishmentName ?: "Compra no Mercado",
                        color = palette.textPrimary,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    if (session.isImported) RecentSessionNfceLabel(palette)
                }
                // The timestamp is read as epoch milliseconds and formatted with the caller's
                // formatter, so its pattern and time zone decide what is shown.
                Text(
                    timeDisplayFormatter.format(Date(session.timestamp)),
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(
                currencyFormatter.format(session.totalAmount),
                color = palette.accentBlue,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // A null onEditDateClick hides the calendar button entirely.
            if (onEditDateClick != null) {
                // Keyed on the session and the callback, so the handler captures the current
                // session's values and not an older snapshot.
                IconButton(onClick = remember(session, onEditDateClick) { RecentSessionEditDateAction(context, session, onEditDateClick) }) {
                    Icon(Icons.Default.CalendarMonth, contentDescription = "Alterar Data", tint = palette.accentBlue, modifier = Modifier.size(18.dp))
                }
            }
            IconButton(onClick = onDeleteClick) { RecentSessionDeleteIcon(palette) }
        }
    }
}
