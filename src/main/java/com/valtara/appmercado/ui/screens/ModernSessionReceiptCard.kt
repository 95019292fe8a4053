/*
 * Draws one ShoppingSession as a tappable glass card and keeps a local flag that opens a delete
 * confirmation. Tap and long press go to the caller's callbacks, and the date button passes the
 * session to onEditDate. The delete button only sets the flag; the dialog composed after the card
 * reads it, and onDelete is handed over only from the dialog's confirm button. Because the flag
 * lives in remember, each card instance has its own, and it resets when the card leaves
 * composition.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One purchase of the month as a receipt: market, date and time, SEFAZ and discount badges, total,
 * and the date and delete buttons. Deleting asks first, inside the card. While the card is
 * selected its buttons do nothing, so a tap on it only toggles the selection.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ModernSessionReceiptCard(
    session: ShoppingSession,
    isSelected: Boolean,
    currencyFormatter: NumberFormat,
    palette: GlassPalette,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
    onEditDate: (ShoppingSession) -> Unit
) {
    // The flag is held per card, not hoisted, so each card opens its own dialog and no other card
    // is affected.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Built once per card with a fixed pt-BR locale, so the date reads the same whatever the
    // device language. It formats in the device's default time zone.
    val dateFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")) }
    // combinedClickable separates a tap from a long press. The long-press wrapper is remembered
    // with onLongClick as its key, so it is rebuilt only when the caller passes a different
    // callback.
    GlassSurface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .combinedClickable(onClick = onClick, onLongClick = remember(onLongClick) { ModernSessionReceiptCardLongClick(onLongClick) }),
        shape = RoundedCornerShape(18.dp),
        highlighted = isSelected,
        highlightColor = palette.accentBlue,
        elevation = 3.dp,
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, bottom = 10.dp, end = 4.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes whatever width is left, so the total and the two icon
            // buttons keep their size and a long name is ellipsised instead.
            Column(modifier = Modifier.weight(1f)) {
                // A null establishment name falls back to a generic label, and the dialog text
                // below uses the same fallback.
                Text(
                    session.establishmentName ?: "Compra no Mercado",
                    color = palette.textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // timestamp goes straight into Date, which reads it as epoch milliseconds.
                Text(dateFormat.format(Date(session.timestamp)), color = palette.textSecondary, style = MaterialTheme.typography.labelSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (session.isImported) ModernSessionReceiptCardSefazLabel(palette)()
                    // The discount badge needs a strictly positive amount, so zero or a negative
                    // amount hides it. Both badges can show together with a 4 dp gap.
                    if (session.discountAmount > 0) ModernSessionReceiptCardDiscountLabel(currencyFormatter, session, palette)()
                }
            }
            Text(
                currencyFormatter.format(session.totalAmount),
                color = palette.accentBlue,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleMedium
            )
            // The handler is picked again on every recomposition, so it switches as soon as
            // isSelected flips. The button still draws and takes the tap.
            IconButton(
                onClick = if (isSelected) ModernSessionReceiptCardNoOp else ModernSessionReceiptCardEditDate(onEditDate, session),
                content = { ModernSessionReceiptCardCalendarIcon(palette)() }
            )
            // This only raises the local flag; nothing is deleted at this point.
            IconButton(
                onClick = if (isSelected) ModernSessionReceiptCardNoOp else ModernSessionReceiptCardShowDeleteDialog(showDeleteDialog),
                content = { ModernSessionReceiptCardDeleteIcon(palette)() }
            )
        }
    }

    // The dialog exists only while the flag is true. Every way of closing it has to set the flag
    // back to false, or it reappears on the next recomposition.
    if (showDeleteDialog.value) {
        // One dismiss handler serves both an outside dismiss and the Cancel button, so the two
        // close the dialog the same way.
        val dismiss = ModernSessionReceiptCardDismissDialog(showDeleteDialog)
        GlassDialog(onDismiss = dismiss, icon = Icons.Default.Delete, iconTint = palette.accentCoral, title = "Excluir compra?") {
            Text(
                "\"${session.establishmentName ?: "Compra no Mercado"}\" e seus itens serão apagados.",
                color = palette.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = dismiss) { ModernSessionReceiptCardCancelLabel(palette)(this) }
                // The confirm handler receives both onDelete and the flag; nowhere else does the
                // card hand onDelete to a click. The gradient runs from a fixed red to the
                // palette's coral.
                GlassGradientButton(
                    text = "Excluir",
                    onClick = ModernSessionReceiptCardConfirmDelete(onDelete, showDeleteDialog),
                    colors = listOf(Color(0xFFE11D48), palette.accentCoral),
                    height = 42.dp
                )
            }
        }
    }
}
