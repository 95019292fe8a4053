/*
 * Callable that switches the shared basket analysis selection to the villains tab when invoked.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectViloesTab(private val activeBasketTab: MutableState<BasketAnalysisTab>) :
        Function0<Unit>
        {
        override operator fun invoke() {

              activeBasketTab.value = BasketAnalysisTab.VILOES
        }
        }
