/*
 * Callable that switches the shared basket analysis selection to the establishments tab when
 * invoked.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectEstablishmentsTab(private val activeBasketTab: MutableState<BasketAnalysisTab>) :
        Function0<Unit>
        {
        override operator fun invoke() {

              activeBasketTab.value = BasketAnalysisTab.ESTABELECIMENTOS
        }
        }
