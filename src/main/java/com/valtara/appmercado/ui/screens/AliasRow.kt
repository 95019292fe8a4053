/*
 * Renders one linked raw name as a single row, with a bullet label on the left that cuts off with
 * an ellipsis and a tappable unlink text on the right. Tapping the unlink text runs the handler
 * that RemoveAliasAction builds from the view model and linkedRaw.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

@Composable
internal fun AliasRow(
    linkedRaw: String,
    textSecondary: Color,
    accentCoral: Color,
    viewModel: ShoppingViewModel
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1 gives the label all the width the unlink text leaves, so a long name is
        // cut to one line and never pushes the action off the row.
        Text(
            text = "• $linkedRaw",
            color = textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The handler is built during composition and passed as onClick, so the unlink acts on the
        // linkedRaw this row was composed with.
        Text(
            text = "Desvincular ✕",
            color = accentCoral,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable(onClick = RemoveAliasAction(viewModel, linkedRaw))
        )
    }
}
