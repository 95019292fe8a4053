/*
 * Closes the drawer and opens the categories screen from one () -> Unit handler.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndOpenCategories(
    private val scope: CoroutineScope,
    private val onOpenCategories: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.close() }
        // Runs as soon as the close is launched, without waiting for it to finish, so closing and
        // navigation overlap.
        onOpenCategories()
    }
}
