/*
 * Shows a row of icon buttons that edit a shared access-key state: a clear button that appears
 * only while the key has non-blank text, a paste button, and a barcode-scan button. The class is
 * itself a composable lambda, so an instance can be passed wherever a @Composable () -> Unit slot
 * is expected. Clearing and pasting write straight into rawAccessKey. Scanning only launches
 * barcodeScannerLauncher, and its result goes to whatever callback the launcher was registered
 * with.
 */
package com.valtara.appmercado.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Ações auxiliares para o campo de chave de acesso: limpar, colar da área
 * de transferência e escanear código de barras.
 */
internal class AccessKeyActionsRow(
    private val rawAccessKey: MutableState<String>,
    private val textSecondary: Color,
    private val context: Context,
    private val accentGreen: Color,
    private val barcodeScannerLauncher: androidx.activity.compose.ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val accentBlue: Color,
) : @Composable () -> Unit {
    @Suppress("DEPRECATION")
    @Composable
    override fun invoke() {
        // Local helper used only as the clear button's content; the tint is passed in rather than
        // read from the class.
        @Composable
        fun clearIconContent(textColor: Color) {
            Icon(Icons.Default.Close, "Limpar", Modifier.size(18.dp), tint = textColor)
        }

        // All three buttons share a 28dp touch size with 18dp icons, so the row stays compact
        // beside the text field.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Limpar (só aparece quando há texto)
            if (rawAccessKey.value.isNotBlank()) {
                // Setting the key to an empty string also hides this button on the next
                // recomposition, because the isNotBlank check then fails.
                IconButton(onClick = {
                    rawAccessKey.value = ""
                }, modifier = Modifier.size(28.dp), content = { clearIconContent(textSecondary) })
            }
            // Colar da área de transferência
            IconButton(onClick = {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val paste =
                    clipboard.primaryClip?.getItemAt(0)?.text?.toString()
                        ?.replace(Regex("[^0-9]"), "")
                        ?.take(44)
                        ?: ""
                if (paste.length == 44) {
                    // The clipboard text has had every non-digit stripped and is capped at 44
                    // characters, so "3519 0412-…" with 44 digits is accepted, 50 digits are cut
                    // to the first 44, and 43 digits or an empty clipboard leave the key
                    // unchanged.
                    rawAccessKey.value = paste
                }
            }, modifier = Modifier.size(28.dp)) {
                Icon(
                    Icons.Default.ContentPaste,
                    contentDescription = "Colar",
                    modifier = Modifier.size(18.dp),
                    tint = accentGreen
                )
            }
            // Escanear código de barras
            IconButton(onClick = {
                val options = ScanOptions()
                options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                options.setPrompt("Aponte para o código de barras da chave no cupom")
                options.setBeepEnabled(true)
                options.setOrientationLocked(false)
                barcodeScannerLauncher.launch(options)
            }, modifier = Modifier.size(28.dp)) {
                // The scan button above accepts every barcode format, beeps on a read and lets the
                // camera rotate freely.
                Icon(
                    Icons.Default.CameraAlt,
                    contentDescription = "Escanear Código",
                    modifier = Modifier.size(18.dp),
                    tint = accentBlue
                )
            }
        }
    }
}
