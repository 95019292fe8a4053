/*
 * Shows the placeholder for a purchase list with no entries: a faded receipt icon above a title
 * and a hint, all in a full-width column. The single flag isFilteringOrSearching picks both texts.
 * When a search or filter has no hits, the user is told to change the term or the filter. When
 * there is no history yet, the user is pointed to the create-list button.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Declared as an extension on BoxScope, so it can only be called from inside a Box content block.
 */
@Composable
internal fun BoxScope.HomeEmptyPurchasesState(
    palette: GlassPalette,
    isFilteringOrSearching: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // With a null contentDescription, accessibility services skip the icon and leave the two
        // texts to describe the state; alpha 0.55 dims the secondary tint further.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ReceiptLong,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = palette.textSecondary.copy(alpha = 0.55f)
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (isFilteringOrSearching) "Nenhuma compra encontrada" else "Nenhuma compra registrada ainda",
            color = palette.textPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(4.dp))
        // Uses the same flag as the title, so title and hint always switch together; textAlign is
        // set because the column only centers each child as a block, and a hint that wraps would
        // otherwise be left-aligned inside it.
        Text(
            if (isFilteringOrSearching) {
                "Tente outro termo de busca ou altere o filtro selecionado."
            } else {
                "Toque no botão 'Criar Nova Lista' acima para iniciar suas compras de hoje!"
            },
            color = palette.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
