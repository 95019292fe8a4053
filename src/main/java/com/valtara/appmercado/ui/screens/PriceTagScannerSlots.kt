/*
 * Holds fixed Compose content for a price-tag scanner screen: a hint text, minus and plus icons,
 * and two button labels. Each is stored as a lambda that reads no outside state, so one instance
 * per slot can be shared wherever that content is needed. The object is named apart from
 * ComposableSingletons$PriceTagScannerViewKt, the class the Compose compiler makes for
 * PriceTagScannerView.kt.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The receiver type of each lambda decides where it can be invoked: scannerHint only inside a Box
 * content scope, rescanLabel and allowCameraLabel only inside a Row scope such as a button's
 * content, and decreaseIcon and increaseIcon in any composable context, such as an icon slot.
 */
internal object PriceTagScannerSlots {
    // Hint shown over the camera preview
    internal val scannerHint: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Aponte para a etiqueta de pre\u00e7o",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    // Quantity decrease icon
    internal val decreaseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Diminuir",
            tint = Color.White
        )
    }

    // Quantity increase icon
    internal val increaseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Aumentar",
            tint = Color(0xFF38BDF8)
        )
    }

    // Label of the rescan button
    internal val rescanLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rescanear",
            color = Color.White,
            fontSize = 13.sp
        )
    }

    // Label of the camera permission button
    internal val allowCameraLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Autorizar C\u00e2mera",
            color = Color(0xFF0F172A),
            fontWeight = FontWeight.Bold
        )
    }
}
