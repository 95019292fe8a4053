/*
 * Function object that starts closing the drawer and then opens backup.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fecha o drawer e abre o backup
internal class CloseDrawerAndOpenBackup(
    private val scope: CoroutineScope,
    private val onOpenBackup: () -> Unit,
    private val drawerState: DrawerState
) : () -> Unit {

    override fun invoke() {
        // launch returns at once, so onOpenBackup runs while the drawer is still closing.
        scope.launch { drawerState.close() }
        onOpenBackup()
    }
}
