/*
 * Function object that starts closing the drawer and sets the about-dialog state to shown.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fecha o drawer e mostra o diálogo "sobre"
internal class CloseDrawerAndShowAbout(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val showAboutDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        scope.launch { drawerState.close() }
        // Set at once; the close launched above may still be running.
        showAboutDialog.value = true
    }
}
