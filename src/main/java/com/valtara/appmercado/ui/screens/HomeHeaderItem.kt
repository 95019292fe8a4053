package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ClipboardEmptyToast
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette

/** The home list's first item: the greeting and today's date. */
@Composable
internal fun HomeHeaderItem(palette: GlassPalette, todayFormatted: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        Text(
            text = "Olá! 👋",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
            color = palette.textPrimary
        )
        Text(text = todayFormatted, style = MaterialTheme.typography.bodyMedium, color = palette.textSecondary)
    }
}

/** "Criar Nova Lista": raises the new-list dialog flag. */
@Composable
internal fun NewSessionDialogItem(showNewSessionDialog: MutableState<Boolean>) {
    GlassGradientButton(
        text = "Criar Nova Lista",
        onClick = remember { ShowNewSessionDialogAction(showNewSessionDialog) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        icon = Icons.Default.Add,
        height = 52.dp,
        shape = RoundedCornerShape(18.dp)
    )
}

/**
 * Shortcuts under the new-list button: the NFC-e options, pasting a receipt or backup from the
 * clipboard (its text goes to onImportList) and the reports.
 */
@Composable
internal fun ActionsItem(
    palette: GlassPalette,
    onOpenReports: () -> Unit,
    showNfceOptionsDialog: MutableState<Boolean>,
    clipboardManager: ClipboardManager,
    onImportList: (String) -> Unit
) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        GlassGradientButton(
            text = "NFC-e",
            onClick = remember { ShowNfceOptionsAction(showNfceOptionsDialog) },
            modifier = Modifier.weight(1f),
            icon = Icons.Default.QrCodeScanner,
            colors = listOf(palette.accentGreen, Color(0xFF059669))
        )
        GlassGradientButton(
            text = "Colar",
            onClick = {
                val text = clipboardManager.getText()?.text
                if (text.isNullOrBlank()) ClipboardEmptyToast(context)() else onImportList(text)
            },
            modifier = Modifier.weight(1f),
            icon = Icons.Default.ContentPaste,
            colors = listOf(palette.accentAmber, Color(0xFFD97706))
        )
        GlassGradientButton(
            text = "Relatórios",
            onClick = onOpenReports,
            modifier = Modifier.weight(1f),
            icon = Icons.Default.BarChart,
            colors = listOf(palette.accentBlue, Color(0xFF2563EB))
        )
    }
}
