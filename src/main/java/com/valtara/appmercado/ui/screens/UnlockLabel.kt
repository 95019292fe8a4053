package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

// Lock-open icon + "Destravar" text label inside the "Destravar" TextButton.
internal fun UnlockLabel(
    palette: GlassPalette,
): @Composable RowScope.() -> Unit = {
        Icon(
            imageVector        = Icons.Default.LockOpen,
            contentDescription = null,
            modifier           = Modifier.size(14.dp),
            tint               = palette.accentAmber,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text  = "Destravar",
            color = palette.textPrimary,
            style = MaterialTheme.typography.labelSmall,
        )
}
