/*
 * Lays out a quantity stepper in one row: a minus button, a bold label such as "3 un" and a plus
 * button, spaced apart. Both buttons act on the one MutableIntState passed in. The label therefore
 * recomposes whenever either button changes it, and the caller reads the result from that same
 * state.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valtara.appmercado.ui.components.GlassPalette

class QuantityRow(
    private val palette: GlassPalette,
    private val quantity: MutableIntState
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember keeps a single DecrementQuantityAction for this composition, so recomposing
            // after each tap does not build a new click handler.
            IconButton(
                onClick = remember { DecrementQuantityAction(quantity) },
                modifier = Modifier.size(36.dp),
                content = { DecreaseIcon(palette)() }
            )

            // Reading intValue during composition subscribes this Text to the quantity state.
            Text(
                text = "${quantity.intValue} un",
                color = palette.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

            IconButton(
                onClick = remember { IncrementQuantityAction(quantity) },
                modifier = Modifier.size(36.dp),
                content = { IncreaseIcon(palette)() }
            )
        }
    }
}
