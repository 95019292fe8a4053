/*
 * Draws the session card at one list index and connects its gestures to selection and deletion
 * state held by the caller. invoke takes the session from items, works out isSelected from the
 * selectedSessionIds set and passes callback objects to RecentSessionCard. Each callback sits in
 * remember, keyed on the values it captures, so it is rebuilt only when those values change.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat
import java.text.SimpleDateFormat

class SessionListItem(
    private val items: List<ShoppingSession>,
    private val currencyFormatter: NumberFormat,
    private val timeDisplayFormat: SimpleDateFormat,
    private val palette: GlassPalette,
    private val onSessionClick: (Long) -> Unit,
    private val onEditSessionDate: ((ShoppingSession, Long) -> Unit)?,
    private val selectedSessionIds: MutableState<Set<Long>>,
    private val sessionToDelete: MutableState<ShoppingSession?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            // index must be in range for items, or List.get throws IndexOutOfBoundsException.
            val session = items[index]
            // Reading .value here makes this composition watch the set, so any change to it
            // recomposes the item.
            val isSelected = selectedSessionIds.value.contains(session.id)

            RecentSessionCard(
                session = session,
                isSelected = isSelected,
                currencyFormatter = currencyFormatter,
                timeDisplayFormatter = timeDisplayFormat,
                palette = palette,
                onClick = remember(isSelected, session, onSessionClick) {
                    // isSelected is fixed when this object is built, so it is a remember key and
                    // flipping the selection builds a new action.
                    SessionRowClickAction(isSelected, session, onSessionClick, selectedSessionIds)
                },
                onLongPress = remember(isSelected, session) {
                    // Long press and the select toggle each get their own toggle object, built the
                    // same way.
                    SessionSelectionToggle(isSelected, session, selectedSessionIds)
                },
                onToggleSelect = remember(isSelected, session) {
                    SessionSelectionToggle(isSelected, session, selectedSessionIds)
                },
                onDeleteClick = remember(session) {
                    // Keyed only on session, because sessionToDelete is the same state holder on
                    // every call.
                    SessionDeleteRequest(session, sessionToDelete)
                },
                onEditDateClick = onEditSessionDate?.let { editSessionDate ->
                    remember(editSessionDate, session) {
                        // Reached only when onEditSessionDate is not null; otherwise
                        // onEditDateClick is null and no remember runs for it.
                        SessionDateCallback(editSessionDate, session)
                    }
                },
                modifier = Modifier.padding(horizontal = 20.dp)
            )
        }
    }
}
