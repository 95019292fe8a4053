/*
 * Renders a stepper bound to one shared MutableIntState. Both buttons change that state through
 * action objects, and the middle Text reads it, so each click recomposes the label.
 */
package com.valtara.appmercado.ui.screens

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Quantity stepper over the camera: a minus button, the current count in white and a plus button,
 * with the scanner's icons (PriceTagScannerSlots).
 */
internal class QuantityControlsContent(
    private val detectedQuantity: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = remember { DecrementQuantityAction(detectedQuantity) },
                modifier = Modifier.size(32.dp),
                content = PriceTagScannerSlots.decreaseIcon
            )
            Text(
                text = "${detectedQuantity.intValue} un",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
            IconButton(
                onClick = remember { IncrementQuantityAction(detectedQuantity) },
                modifier = Modifier.size(32.dp),
                content = PriceTagScannerSlots.increaseIcon
            )
        }
    }
}
