/*
 * Lays out the local-file backup card: a title, a description, and a row with an export button and
 * a restore button that share the row equally. Export runs the caller's callback directly. Restore
 * only sets a flag the caller owns, so the dialog itself is rendered somewhere else.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * This is an extension on BoxScope, so it can only be called inside a Box content lambda, such as
 * the one LocalBackupItem passes to GlassSurface.
 */
@Composable
internal fun androidx.compose.foundation.layout.BoxScope.LocalBackupCardContent(
    palette: GlassPalette,
    onExportLocalBackup: () -> Unit,
    showLocalRestoreDialog: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Exportar ou Importar Arquivo",
            color = palette.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = "Gere um arquivo de texto (.txt) com todas as suas compras para guardar no celular ou compartilhar.",
            color = palette.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )

        // Both buttons take weight 1f and a 46dp height. Each gets half of the width left after
        // the 10dp gap, and their tops line up.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The callback is passed straight through, so the caller alone decides what export
            // writes and where. The gradient runs from a fixed green to the palette's accent
            // green.
            GlassGradientButton(
                text = "Exportar .txt",
                onClick = onExportLocalBackup,
                modifier = Modifier.weight(1f),
                icon = Icons.Default.CloudUpload,
                colors = listOf(Color(0xFF059669), palette.accentGreen),
                shape = RoundedCornerShape(12.dp),
                height = 46.dp
            )

            // Opens the local restore dialog
            OutlinedButton(
                onClick = { showLocalRestoreDialog.value = true },
                modifier = Modifier
                    .weight(1f)
                    .height(46.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, palette.specularStart.copy(alpha = 0.5f))
            ) {
                // OutlinedButton's content lambda supplies the RowScope that
                // RestoreLocalButtonContent requires. This card only ever writes true to the flag
                // and never reads or resets it.
                RestoreLocalButtonContent(palette)
            }
        }
    }
}
