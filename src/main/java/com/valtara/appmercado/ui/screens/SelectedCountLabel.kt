/*
 * Shows a small bold label in accent blue with the number of selected sessions. For example, three
 * selected ids show "3 sel.".
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

private class SelectedCountLabel(
    private val palette: GlassPalette,
    private val selectedSessionIds: MutableState<Set<Long>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading selectedSessionIds.value during composition makes the label redraw whenever the
        // set changes. Because the count is the size of a Set, duplicate ids can never raise it.
        Text(
            text = "${selectedSessionIds.value.size} sel.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = palette.accentBlue,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
