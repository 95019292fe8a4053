/*
 * Closes the drawer and triggers the SEFAZ key lookup callback from one () -> Unit handler.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndOpenSefazKeyLookup(
    private val scope: CoroutineScope,
    private val onOpenSefazKeyLookup: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.close() }
        // Runs as soon as the close is launched, without waiting for it to finish, so the lookup
        // starts during the close animation.
        onOpenSefazKeyLookup()
    }
}
