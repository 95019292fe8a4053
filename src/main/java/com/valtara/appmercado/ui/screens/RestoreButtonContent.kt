/*
 * Content of the restore button's row. While a cloud restore runs, it shows a small blue spinner;
 * otherwise it shows a download icon, a gap and the label. The choice is made on each composition
 * from the shared isCloudRestoring flag, so setting that flag elsewhere swaps the content.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassPalette

internal class RestoreButtonContent(
    private val palette: GlassPalette,
    private val isCloudRestoring: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (isCloudRestoring.value) {
            // The spinner uses the icon's 18 dp size and blue tint, so the swap keeps a similar
            // footprint.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = palette.accentBlue,
                strokeWidth = 2.dp
            )
        } else {
            // contentDescription is null because the label next to the icon already names the
            // action.
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.CloudDownload,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = palette.accentBlue
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "Restaurar",
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                color = palette.textPrimary
            )
        }
    }
}
