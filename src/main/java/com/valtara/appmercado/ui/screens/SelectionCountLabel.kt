/*
 * Shows how many session ids are in the shared selection set, such as "3 sel." for three ids, as a
 * bold 12 sp label in the palette's blue accent.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SelectionCountLabel(
    private val palette: com.valtara.appmercado.ui.components.GlassPalette,
    private val selectedSessionIds: androidx.compose.runtime.MutableState<Set<Long>>,
) : @androidx.compose.runtime.Composable () -> Unit {

    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Reading selectedSessionIds.value during composition makes the label update whenever the
        // set is replaced. Because it is a Set, a repeated id counts only once.
        Text(
            "${selectedSessionIds.value.size} sel.",
            color = palette.accentBlue,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)
        )
    }
}
