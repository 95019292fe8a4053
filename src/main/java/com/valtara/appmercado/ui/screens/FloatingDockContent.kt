/*
 * Builds the bottom dock for one month's list of sessions from shared MutableState objects.
 * selectedSessionIds decides which mode is shown. showBatchDeleteConfirm and
 * showCreateSessionDialogForMonth are only written, through action objects, so that code reading
 * them elsewhere can open its dialogs. With a selection, the dock shows a tinted count badge, a
 * delete button that requests confirmation and a close button. Without one, it shows a single
 * full-width button that starts a new purchase for activeMonth.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Typed as a composable RowScope lambda so an instance can be passed where row content is
 * expected; invoke ignores the scope it receives.
 */
internal class FloatingDockContent(
    private val selectedSessionIds: MutableState<Set<Long>>,
    private val formattedMonthName: String,
    private val palette: GlassPalette,
    private val activeMonth: String,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showCreateSessionDialogForMonth: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
        // Switches the dock between batch-selection actions and the "new purchase" button
        AnimatedContent(
            targetState = selectedSessionIds.value.isNotEmpty(),
            transitionSpec = MonthSessionsTransition,
            label = "monthDockMode",
        ) { hasSelection ->
            if (hasSelection) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Count badge, tinted with accentBlue at 16% alpha.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = palette.accentBlue.copy(alpha = 0.16f),
                    ) {
                        SelectionCountLabel(palette, selectedSessionIds)()
                    }
                    // The label is rebuilt on each recomposition, so three selected ids read
                    // "Excluir (3)". The remembered action holds only the state reference, so it
                    // needs no key. weight(1f) gives this button the width left over after the
                    // badge and the 42 dp close button.
                    GlassGradientButton(
                        "Excluir (${selectedSessionIds.value.size})",
                        remember { ShowBatchDeleteConfirmAction(showBatchDeleteConfirm) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Delete,
                        colors = listOf(Color(0xFFE11D48), palette.accentCoral),
                        shape = RoundedCornerShape(14.dp),
                        height = 42.dp,
                    )
                    // Remembered without a key, like the delete action, because it only captures
                    // the selection state.
                    GlassIconButton(
                        remember { ClearSelectionAction(selectedSessionIds) },
                        Icons.Default.Close,
                        "Limpar seleção",
                        size = 42.dp,
                    )
                }
            } else {
                // Keyed on activeMonth so that switching months rebuilds the action with the new
                // month; without the key it would keep the first month it captured.
                GlassGradientButton(
                    "Nova Compra em $formattedMonthName",
                    remember(activeMonth) { ShowCreateSessionDialogAction(activeMonth, showCreateSessionDialogForMonth) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.Add,
                    colors = listOf(MaterialTheme.colorScheme.primary, palette.accentBlue),
                    shape = RoundedCornerShape(16.dp),
                    height = 46.dp,
                )
            }
        }
    }
}
