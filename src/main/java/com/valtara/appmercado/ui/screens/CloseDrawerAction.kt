/*
 * Wraps a drawer close as a () -> Unit handler that can be passed as a click callback.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CloseDrawerAction(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        // Close suspends while it animates, so it runs in scope and invoke returns at once.
        scope.launch { drawerState.close() }
    }
}
