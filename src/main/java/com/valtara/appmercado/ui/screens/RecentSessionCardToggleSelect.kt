/*
 * Function object that forwards each call to the toggle-selection callback.
 */
package com.valtara.appmercado.ui.screens

internal class RecentSessionCardToggleSelect(
    private val onToggleSelect: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onToggleSelect()
    }
}
