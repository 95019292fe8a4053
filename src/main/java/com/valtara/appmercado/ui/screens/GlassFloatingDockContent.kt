/*
 * Wraps the dock controls in an AnimatedContent that crossfades between the selection layout and
 * the normal layout. The only animated key is whether selectedSessionIds is non-empty.
 * DockModeContent receives that boolean plus every state holder and callback unchanged.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.valtara.appmercado.ui.components.GlassPalette

@Composable
internal fun RowScope.GlassFloatingDockContent(
    selectedSessionIds: MutableState<Set<Long>>,
    palette: GlassPalette,
    showBatchDeleteConfirm: MutableState<Boolean>,
    onOpenReports: () -> Unit,
    onOpenCategories: () -> Unit,
    showNewSessionDialog: MutableState<Boolean>,
    showNfceOptionsDialog: MutableState<Boolean>,
) {
    // Example: going from an empty set to {7} flips the target to true and fades. Going from {7}
    // to {7, 8} keeps it true, so only the count text recomposes.
    AnimatedContent(
        targetState = selectedSessionIds.value.isNotEmpty(),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "dockMode",
    ) { isSelecting ->
        DockModeContent(
            scope = this@AnimatedContent,
            isSelecting = isSelecting,
            palette = palette,
            selectedSessionIds = selectedSessionIds,
            showBatchDeleteConfirm = showBatchDeleteConfirm,
            onOpenReports = onOpenReports,
            onOpenCategories = onOpenCategories,
            showNewSessionDialog = showNewSessionDialog,
            showNfceOptionsDialog = showNfceOptionsDialog,
        )
    }
}
