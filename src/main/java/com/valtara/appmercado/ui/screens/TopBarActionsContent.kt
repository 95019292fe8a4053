/*
 * Adds a search toggle and a new-category glass button, 6 dp apart, to a row; both only write the
 * caller's MutableState values.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.utils.CustomCategoryItem

@Composable internal fun RowScope.TopBarActionsContent(accentBlue:Color,showSearchBarState:MutableState<Boolean>,searchQueryState:MutableState<String>,categoryToEditState:MutableState<CustomCategoryItem?>,isCreatingNewCategoryState:MutableState<Boolean>){
// Closing the search bar also clears the query; the button stays highlighted while the bar is open
// or a non-blank query remains, and its icon switches to Close while open.
GlassIconButton({showSearchBarState.value=!showSearchBarState.value;if(!showSearchBarState.value)searchQueryState.value=""},if(showSearchBarState.value)Icons.Default.Close else Icons.Default.Search,"Buscar produto",highlightColor=accentBlue,highlighted=showSearchBarState.value||searchQueryState.value.isNotBlank())
Spacer(Modifier.width(6.dp))
// Sets the category being edited to null before setting the create flag, so only the create state
// is left set.
GlassIconButton({categoryToEditState.value=null;isCreatingNewCategoryState.value=true},Icons.Default.Add,"Nova Categoria",highlightColor=accentBlue,highlighted=true,tint=accentBlue)
}
