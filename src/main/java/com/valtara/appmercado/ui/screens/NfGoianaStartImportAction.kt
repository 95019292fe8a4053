/*
 * Runs the import of the detected notes whose month is selected. It hides the month sheet and
 * raises the importing flag, then works in a coroutine. For each note it updates the progress
 * fraction and status text before asking the view model to store the note. When all notes are done
 * it clears the flag and publishes a summary of new and already-saved notes.
 */
package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NfGoianaStartImportAction(
    private val scope: CoroutineScope,
    private val showMonthSheet: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
    private val detectedNotes: SnapshotStateList<NfGoianaNote>,
    private val currencyFormatter: NumberFormat,
    private val viewModel: ShoppingViewModel,
    private val selectedMonths: SnapshotStateList<String>,
    private val importProgressFraction: MutableFloatState,
    private val importStatusText: MutableState<String>,
    private val importSuccessSummary: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Both flags change before the coroutine starts, so the sheet closes and the importing
        // state appears at once.
        showMonthSheet.value = false
        isImporting.value = true
        scope.launch {
            var imported = 0
            var alreadySaved = 0
            var processed = 0
            // The selection is read once, when the coroutine starts. Notes whose monthYear is not
            // selected are skipped.
            val selected = detectedNotes.filter { selectedMonths.contains(it.monthYear) }
            for (note in selected) {
                // The counter is incremented before the fraction is computed, so the first note
                // already shows progress. With 3 notes the fraction goes 1/3, 2/3, then 1.0, and
                // an empty selection never divides.
                processed++
                importProgressFraction.floatValue = processed.toFloat() / selected.size
                importStatusText.value =
                    "Sincronizando $processed de ${selected.size}:\n${note.estabelecimento} (${currencyFormatter.format(note.valor)})..."
                // A null id means the note was already stored
                val result = viewModel.importDirectNfGoianaNote(
                    note.estabelecimento,
                    note.emissao,
                    note.valor,
                    note.numero,
                )
                if (result != null) imported++ else alreadySaved++
                // Short pause so the progress updates stay visible
                delay(40L)
            }
            isImporting.value = false
            // For example, 5 imported and 2 already saved adds a second line to the message. When
            // nothing is imported the fallback text is used, including when no notes were
            // selected.
            importSuccessSummary.value =
                if (imported > 0) {
                    "$imported compras foram sincronizadas com sucesso!" + (if (alreadySaved > 0) "\n($alreadySaved já estavam salvas)." else "")
                } else {
                    "As compras selecionadas já estavam cadastradas no aplicativo."
                }
        }
    }
}
