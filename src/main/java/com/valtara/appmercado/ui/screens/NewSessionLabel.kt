package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

// Cleaning icon + "Nova Sessão" text label inside the "Nova Sessão" TextButton.
internal fun NewSessionLabel(
    palette: GlassPalette,
): @Composable RowScope.() -> Unit = {
        Icon(
            imageVector        = Icons.Default.CleaningServices,
            contentDescription = null,
            modifier           = Modifier.size(14.dp),
            tint               = palette.textSecondary,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text  = "Nova Sessão",
            color = palette.textPrimary,
            style = MaterialTheme.typography.labelSmall,
        )
}
