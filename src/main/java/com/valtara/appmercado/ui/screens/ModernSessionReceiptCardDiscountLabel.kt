/*
 * Renders a small bold amber badge showing the session's discount as a negative currency amount.
 * It uses the NumberFormat the caller passes in, so the locale and currency symbol come from that
 * formatter.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.GlassPalette

import java.text.NumberFormat

internal class ModernSessionReceiptCardDiscountLabel(
    private val currencyFormatter: NumberFormat,
    private val session: ShoppingSession,
    private val palette: GlassPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "-${currencyFormatter.format(session.discountAmount)}",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = palette.accentAmber,
        )
    }
}
