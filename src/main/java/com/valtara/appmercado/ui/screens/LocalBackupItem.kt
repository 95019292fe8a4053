/*
 * Wraps the local backup card as one entry of a lazy list: a small blue section label, then a
 * rounded glass surface that holds LocalBackupCardContent. The export callback and restore flag
 * are forwarded unchanged.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface

/**
 * The LazyItemScope receiver means this is meant to be called from inside a lazy list item block.
 */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.LocalBackupItem(
    palette: GlassPalette,
    onExportLocalBackup: () -> Unit,
    showLocalRestoreDialog: MutableState<Boolean>
) {
    Text(
        text = "BACKUP LOCAL (ARQUIVO)",
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 6.dp),
        color = palette.accentBlue,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        contentPadding = PaddingValues(20.dp)
    ) {
        // GlassSurface's content lambda provides the BoxScope that this call needs.
        LocalBackupCardContent(palette, onExportLocalBackup, showLocalRestoreDialog)
    }
}
