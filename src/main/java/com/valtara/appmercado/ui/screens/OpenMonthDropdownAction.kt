/*
 * Callable object that sets the given Boolean state to true each time it is invoked.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

private class OpenMonthDropdownAction(private val expandedMonthDropdownState:MutableState<Boolean>):()->Unit{override fun invoke(){expandedMonthDropdownState.value=true}}
