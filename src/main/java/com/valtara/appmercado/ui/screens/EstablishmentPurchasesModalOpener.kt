/*
 * Captures one establishment report and, when invoked, writes it into a shared mutable state slot
 * for the purchases modal.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

private class EstablishmentPurchasesModalOpener(
    private val estabReport: EstablishmentReport,
    private val establishmentForPurchasesModal: MutableState<EstablishmentReport?>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        establishmentForPurchasesModal.value = estabReport
    }
}
