package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The running import's status line under the key card, with the current text of [extractionMessage]. */
@Composable
internal fun ExtractionStatusMessage(accentGreen: Color, textPrimary: Color, extractionMessage: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = accentGreen, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text = extractionMessage.value, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
