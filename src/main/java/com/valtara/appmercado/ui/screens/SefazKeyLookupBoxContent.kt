/*
 * Draws the access-key entry box: a labeled text field, a digit counter and a button that sends
 * the key to the SEFAZ page. The typed text lives in rawAccessKeyDelegate, a MutableState the
 * caller owns; this class only reads and writes it, and AccessKeyActionsRow edits the same state.
 * The counter and button read cleanKey, a plain String fixed when the instance is built, so they
 * only show a new key once the caller builds a new instance with a fresh cleanKey. Because invoke
 * is a BoxScope extension, it can only be called from inside a Box content lambda.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassPalette

/**
 * Conteúdo do GlassSurface de consulta da chave em [SefazKeyLookupScreen]
 * (campo da chave de 44 dígitos, contador e botão de preencher na SEFAZ).
 */
internal class SefazKeyLookupBoxContent(
    private val textPrimary: Color,
    private val palette: GlassPalette,
    private val accentBlue: Color,
    private val rawAccessKeyDelegate: MutableState<String>,
    private val textSecondary: Color,
    private val context: Context,
    private val accentGreen: Color,
    private val barcodeScannerLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val cleanKey: String,
    private val webView: MutableState<WebView?>,
) {
    /**
     * The property reads and writes the caller's MutableState. Reading it during composition
     * subscribes this box, so each edit recomposes the field, and each write is seen by any other
     * reader of the same state.
     */
    private var rawAccessKey: String by rawAccessKeyDelegate

    @Composable
    operator fun BoxScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Chave de Acesso da NFC-e (44 dígitos):",
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // Text is stored exactly as typed or pasted. The Number keyboard type is only a hint
            // to the input method, so pasted spaces or letters still reach rawAccessKey. Only
            // cleanKey, which the caller supplies, is used for counting and filling.
            OutlinedTextField(
                value = rawAccessKey,
                onValueChange = { rawAccessKey = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    Text(text = "Digite ou escaneie a chave", color = textSecondary)
                },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null, tint = accentBlue)
                },
                // Clear, paste and scan; the scan result goes to the launcher's callback, which the
                // caller owns.
                trailingIcon = { AccessKeyActionsRow(rawAccessKeyDelegate, textSecondary, context, accentGreen, barcodeScannerLauncher, accentBlue)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedBorderColor = accentBlue,
                    unfocusedBorderColor = palette.specularEnd,
                    unfocusedContainerColor = palette.inputBg,
                    focusedContainerColor = palette.inputBg,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // SpaceBetween pins the counter to the start and the button to the end. Their vertical
            // centers are aligned, even though the 38.dp button is taller than the 11.sp label.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The check is strict equality with 44. With a 43-character cleanKey the label
                // reads "43/44 dígitos" in textSecondary at normal weight. With 44 it turns
                // accentGreen and bold. With 45 it falls back to the secondary style, and the
                // button below is disabled again.
                Text(
                    text = "${cleanKey.length}/44 dígitos",
                    color = if (cleanKey.length == 44) accentGreen else textSecondary,
                    fontSize = 11.sp,
                    fontWeight = if (cleanKey.length == 44) FontWeight.Bold else FontWeight.Normal,
                )
                // Enabled only for a 44-digit key. The WebView state is read when tapped, so a page
                // built after this box still gets the key.
                GlassGradientButton(
                    text = "Preencher na SEFAZ",
                    onClick = FillKeyAction(cleanKey, context, webView),
                    icon = Icons.Default.Send,
                    colors = listOf(accentGreen, Color(0xFF059669)),
                    contentColor = Color(0xFF062019),
                    enabled = cleanKey.length == 44,
                    shape = RoundedCornerShape(12.dp),
                    height = 38.dp,
                )
            }
        }
    }
}
