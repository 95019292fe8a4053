/*
 * Renders the home screen's top bar as two blocks: a pill-shaped year selector and a search toggle
 * button. The year is not stored here. The arrows report selectedYear minus or plus one through
 * onYearChange, so the display changes only once the caller passes back a new selectedYear. The
 * three MutableState values belong to the calling screen. Tapping the year label flips
 * showYearPickerDialog, and the search button flips isSearchExpanded and clears searchQuery when
 * it closes. These states are read during composition, so writes from either side recompose this
 * row.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassSurface
import com.valtara.appmercado.ui.components.GlassIconButton

// Contenido de la barra superior: selector de año y botón de búsqueda.
// Los MutableState se reciben por parámetro para compartirlos con la pantalla.
@Composable
fun RowScope.HomeScreenTopBarContent(
    onYearChange: (Int) -> Unit,
    selectedYear: Int,
    palette: GlassPalette,
    showYearPickerDialog: MutableState<Boolean>,
    isSearchExpanded: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    // Bloque izquierdo: selector de año dentro de una superficie de vidrio con
    // forma de píldora.
    GlassSurface(
        shape = RoundedCornerShape(50),
        elevation = 2.dp,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // Keeps the previous arrow, the year label and the next arrow on one vertically centered
        // line inside the pill.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Requests the previous year, for example 2024 becomes 2023; no lower limit is checked
            // here.
            IconButton(
                onClick = { onYearChange(selectedYear - 1) },
                modifier = Modifier.size(26.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowLeft,
                    contentDescription = "Año anterior",
                    tint = palette.accentBlue
                )
            }

            // Clipping comes before clickable so the ripple follows the rounded corners, and
            // padding comes after it so the touch area includes the padding. The click toggles the
            // flag instead of setting it to true.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showYearPickerDialog.value = !showYearPickerDialog.value }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = selectedYear.toString(),
                    color = palette.accentBlue,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.labelMedium
                )
                // Has a null contentDescription, so accessibility services skip it and the year
                // text alone describes the control.
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    tint = palette.accentBlue,
                    modifier = Modifier.size(15.dp)
                )
            }

            // Requests the following year, for example 2024 becomes 2025; no upper limit is
            // checked here.
            IconButton(
                onClick = { onYearChange(selectedYear + 1) },
                modifier = Modifier.size(26.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = "Año siguiente",
                    tint = palette.accentBlue
                )
            }
        }
    }
    // Bloque derecho: buscador. Al cerrarlo se limpia la consulta.
    GlassIconButton(
        onClick = {
            isSearchExpanded.value = !isSearchExpanded.value
            if (!isSearchExpanded.value) {
                // Runs only once the toggle above has turned the flag off, so closing the search
                // always empties the query. Because of this, isSelected stays highlighted only
                // while the search is expanded, or while some other code leaves a non-blank query.
                searchQuery.value = ""
            }
        },
        icon = if (isSearchExpanded.value) Icons.Default.Close else Icons.Default.Search,
        contentDescription = "Buscar listas",
        size = 36.dp,
        iconSize = 18.dp,
        highlighted = isSearchExpanded.value || searchQuery.value.isNotBlank()
    )
}
