/*
 * Stores each incoming query uppercased with Brazilian Portuguese rules, so "feira" is stored as
 * "FEIRA".
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class SearchQueryUpperCase(
    private val searchQueryState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        searchQueryState.value = query.uppercase(Locale("pt", "BR"))
    }
}
