/*
 * Draws the copy-text button's content: a copy icon, a 6 dp gap and the "Copiar Texto Completo"
 * label, both in the palette's accent blue.
 */
package com.valtara.appmercado

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

internal class CopyTextButtonLabel(private val palette: GlassPalette) {
    @Composable
    public fun invoke(scope: RowScope) {
        // The null content description marks the icon as decorative; the text beside it names the
        // action.
        Icon(
            Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = palette.accentBlue
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Copiar Texto Completo",
            color = palette.accentBlue
        )
    }
}
