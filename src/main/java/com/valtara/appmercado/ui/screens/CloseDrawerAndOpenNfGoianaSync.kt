/*
 * Closes the drawer and triggers the NF Goiana sync callback from one () -> Unit handler.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndOpenNfGoianaSync(
    private val scope: CoroutineScope,
    private val onOpenNfGoianaSync: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.close() }
        // Runs as soon as the close is launched, without waiting for it to finish, so the callback
        // overlaps the close animation.
        onOpenNfGoianaSync()
    }
}
