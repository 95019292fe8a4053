/*
 * Carries out a confirmed batch delete: each session in allSessions whose id is selected goes to
 * the view model's deleteSession. Then the selection is cleared and the confirmation flag is
 * switched off.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel

internal class ConfirmBatchDelete(
    private val allSessions: State<List<ShoppingSession>>,
    private val selectedSessionIds: MutableState<Set<Long>>,
    private val viewModel: ShoppingViewModel,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        allSessions.value
            .filter { it.id in selectedSessionIds.value }
            .forEach(viewModel::deleteSession)
        // Selected ids with no matching session in allSessions get no delete call and are simply
        // dropped here.
        selectedSessionIds.value = emptySet()
        showBatchDeleteConfirm.value = false
    }
}
