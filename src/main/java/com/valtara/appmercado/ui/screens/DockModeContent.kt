/*
 * Renders the floating dock's controls in one of two layouts chosen by isSelecting. The selection
 * layout has a count badge, a batch delete button and a cancel button; the normal layout has new
 * list, scan, reports and categories buttons. None of the buttons does work itself. Each one sets
 * a caller-owned MutableState flag to true, clears the selection set, or forwards to a supplied
 * callback. Nothing here sets the flags back to false, so showing the dialogs and resetting the
 * flags is left to whoever owns those states.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Reading selectedSessionIds.value in the body subscribes this composable to the selection set, so
 * any change to it recomposes the badge and the delete label.
 */
@Composable
internal fun DockModeContent(
    scope: AnimatedContentScope,
    isSelecting: Boolean,
    palette: GlassPalette,
    selectedSessionIds: MutableState<Set<Long>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    onOpenReports: () -> Unit,
    onOpenCategories: () -> Unit,
    showNewSessionDialog: MutableState<Boolean>,
    showNfceOptionsDialog: MutableState<Boolean>,
) {
    // isSelecting is the animated target handed in by the parent rather than a fresh read of the
    // set, so each copy shown during the crossfade keeps the layout it was created with.
    if (isSelecting) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = palette.accentBlue.copy(alpha = 0.16f),
            ) {
                // Example: with ids {4, 9, 12} selected, this reads "3 selecionada(s)" and the
                // delete button reads "Excluir (3)", since both take the same set size.
                Text(
                    text = "${selectedSessionIds.value.size} selecionada(s)",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.accentBlue,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }

            // Opens a confirmation instead of deleting. weight(1f) gives this button the width
            // left after the badge, the 42dp close button and the two 8dp gaps.
            GlassGradientButton(
                text = "Excluir (${selectedSessionIds.value.size})",
                onClick = remember { { showBatchDeleteConfirm.value = true } },
                icon = Icons.Default.Delete,
                colors = listOf(Color(0xFFE11D48), Color(0xFFFB7185)),
                modifier = Modifier.weight(1f),
                height = 42.dp,
                shape = RoundedCornerShape(14.dp),
            )

            // Clearing to an empty set turns the parent's targetState false, which crossfades back
            // to the normal layout. The remembered lambda captures the state holder, not its
            // value, so it writes at click time.
            GlassIconButton(
                icon = Icons.Default.Close,
                onClick = remember { { selectedSessionIds.value = emptySet() } },
                contentDescription = "Cancelar seleção",
                size = 42.dp,
            )
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only raises the new-session dialog flag. The gradient runs from the theme primary
            // color to the palette's blue.
            GlassGradientButton(
                text = "Nova Lista",
                onClick = remember { { showNewSessionDialog.value = true } },
                icon = Icons.Default.Add,
                colors = listOf(MaterialTheme.colorScheme.primary, palette.accentBlue),
                modifier = Modifier.weight(1f),
                height = 44.dp,
                shape = RoundedCornerShape(16.dp),
            )

            // The handler is a remembered ShowNfceOptionsAction object rather than a lambda, so
            // the same instance is kept across recompositions.
            GlassIconButton(
                icon = Icons.Default.QrCodeScanner,
                contentDescription = "Escanear Nota",
                onClick = remember { ShowNfceOptionsAction(showNfceOptionsDialog) },
                size = 44.dp,
                iconSize = 20.dp,
                tint = palette.accentGreen,
            )

            // Reports and categories pass the caller's callbacks straight through, unwrapped and
            // not remembered here.
            GlassIconButton(
                icon = Icons.Default.BarChart,
                contentDescription = "Relatórios",
                onClick = onOpenReports,
                size = 44.dp,
                iconSize = 20.dp,
                tint = palette.accentBlue,
            )

            GlassIconButton(
                icon = Icons.Default.Category,
                contentDescription = "Categorias",
                onClick = onOpenCategories,
                size = 44.dp,
                iconSize = 20.dp,
                tint = palette.accentAmber,
            )
        }
    }
}
