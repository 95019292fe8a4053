/*
 * Closes the drawer and opens reports from one () -> Unit handler.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAndOpenReports(
    private val scope: CoroutineScope,
    private val onOpenReports: () -> Unit,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        scope.launch { drawerState.close() }
        // Runs as soon as the close is launched, without waiting for it, so the drawer is still
        // sliding shut when this fires.
        onOpenReports()
    }
}
