/*
 * Click action that stores the month it was given in the shared state that tracks the
 * create-session dialog.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCreateSessionDialogAction(
    private val activeMonth: String,
    private val showCreateSessionDialogForMonth: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        showCreateSessionDialogForMonth.value = activeMonth
    }
}
