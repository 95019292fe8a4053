package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette
import java.text.NumberFormat
import java.util.Locale

/** One month's page: its purchases as receipt cards, or, when there are none, a button to add one. */
@Composable
internal fun MonthPageContent(
    monthKey: String,
    sessions: List<ShoppingSession>,
    selectedIds: Set<Long>,
    palette: GlassPalette,
    onSessionTap: (Long) -> Unit,
    onSessionLongPress: (Long) -> Unit,
    onDeleteSession: (ShoppingSession) -> Unit,
    onChangeDate: (ShoppingSession) -> Unit,
    onAddSession: () -> Unit
) {
    val currencyFormatter = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }
    if (sessions.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
        ) {
            Text("Nenhuma compra em $monthKey", color = palette.textSecondary, style = MaterialTheme.typography.bodyMedium)
            GlassGradientButton(text = "Adicionar Compra", onClick = onAddSession, icon = Icons.Default.Add)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(top = 8.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(
            count = sessions.size,
            key = ItemKey(SessionIdSelector, sessions),
            contentType = ItemContentType(NullContentType, sessions)
        ) { index ->
            SessionItemContent(
                index = index,
                items = sessions,
                selectedSessionIds = selectedIds,
                currencyFormatter = currencyFormatter,
                palette = palette,
                onSessionClick = { onSessionTap(it.id) },
                onSessionLongClick = { onSessionLongPress(it.id) },
                onDeleteSession = onDeleteSession,
                onEditDateSession = onChangeDate
            )
        }
    }
}
