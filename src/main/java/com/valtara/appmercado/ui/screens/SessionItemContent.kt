/*
 * Renders one row of a lazy session list. It takes the session at the given index and marks it
 * selected when its id is in the selected set. It then binds each row callback to that session
 * before drawing a receipt card.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat

@Composable
internal fun LazyItemScope.SessionItemContent(
    index: Int,
    items: List<ShoppingSession>,
    selectedSessionIds: Set<Long>,
    currencyFormatter: NumberFormat?,
    palette: GlassPalette,
    onSessionClick: (ShoppingSession) -> Unit,
    onSessionLongClick: (ShoppingSession) -> Unit,
    onDeleteSession: (ShoppingSession) -> Unit,
    onEditDateSession: (ShoppingSession) -> Unit,
) {
    val session = items[index]
    val isSelected = session.id in selectedSessionIds
    // The formatter must be non-null here, because a null one throws a NullPointerException.
    val formatter = currencyFormatter!!
    // Each lambda is keyed on its callback and the session, so it is rebuilt only when one of them
    // changes, and the card gets the same instances across recompositions.
    val onClick = remember(onSessionClick, session) { { onSessionClick(session) } }
    val onLongClick = remember(onSessionLongClick, session) { { onSessionLongClick(session) } }
    val onDelete = remember(onDeleteSession, session) { { onDeleteSession(session) } }
    // The card passes its session back, but the captured one is used
    val onEditDate = remember(onEditDateSession, session) { { _: ShoppingSession -> onEditDateSession(session) } }
    ModernSessionReceiptCard(
        session = session,
        isSelected = isSelected,
        currencyFormatter = formatter,
        palette = palette,
        onClick = onClick,
        onLongClick = onLongClick,
        onDelete = onDelete,
        onEditDate = onEditDate,
    )
}
