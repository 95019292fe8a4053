/*
 * A click handler that empties the shared query state, which recomposes every reader of it.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

class ClearSearchAction(private val searchQuery: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        searchQuery.value = ""
    }
}
