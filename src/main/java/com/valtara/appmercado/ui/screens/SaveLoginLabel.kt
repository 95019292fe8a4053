package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

// Key icon + "Lembrar/Preencher Login" text label of the credentials TextButton.
internal fun SaveLoginLabel(
    palette: GlassPalette,
    hasSavedCreds: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
        Icon(
            imageVector        = Icons.Default.VpnKey,
            contentDescription = null,
            modifier           = Modifier.size(14.dp),
            tint               = palette.accentBlue,
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text  = if (hasSavedCreds.value) "Preencher Login" else "Lembrar Login",
            color = palette.textPrimary,
            style = MaterialTheme.typography.labelSmall,
        )
}
