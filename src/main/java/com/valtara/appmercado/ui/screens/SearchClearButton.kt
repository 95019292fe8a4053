/*
 * Clear button for a search field whose text lives in a MutableState owned by the caller; writing
 * an empty string to that state clears the field and, on the next recomposition, also removes this
 * button.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SearchClearButton(
    searchCandidateQuery: MutableState<String>,
    textSecondary: Color
) {
    // Emits nothing while the query is empty, so the button shows only once some text has been
    // typed.
    if (searchCandidateQuery.value.isNotEmpty()) {
        IconButton(
            onClick = { searchCandidateQuery.value = "" },
            modifier = Modifier.size(20.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = textSecondary
            )
        }
    }
}
