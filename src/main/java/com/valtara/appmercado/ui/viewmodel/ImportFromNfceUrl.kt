package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.remote.NfceExtractionResult
import com.valtara.appmercado.data.remote.NfceGoParser
import com.valtara.appmercado.data.repository.ShoppingRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun importFromNfceUrl(
    url: String,
    repository: ShoppingRepository,
    onError: (String) -> Unit,
    onComplete: (NfceExtractionResult) -> Unit
) {
    try {
        val parser = NfceGoParser()
        val result = parser.parseFromUrl(url)

        // An empty receipt is rejected here, before anything is written, so a session is never
        // saved without items.
        if (result.items.isEmpty()) {
            onError("Nenhum item encontrado nesta nota fiscal.")
            return
        }

        // A receipt already stored is refused rather than imported twice.
        importParsedNfce(repository, result) ?: return onError("Esta nota fiscal já foi importada.")
        onComplete(result)
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.localizedMessage ?: "Erro desconhecido ao processar QR Code")
    }
}

/**
 * Stores a parsed receipt as an imported session with its items and returns its id, or null when
 * the same receipt (same time, market and total) is already stored.
 */
suspend fun importParsedNfce(repository: ShoppingRepository, result: NfceExtractionResult): Long? {
    // Criar uma sessão de compra vinculada a esta nota
    val sessionDateStr = SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(Date(result.timestampMillis))
    // Both the session's month key and its time come from the receipt timestamp, not the import
    // time.
    val session = ShoppingSession(
        monthYear = sessionDateStr,
        timestamp = result.timestampMillis,
        totalAmount = result.totalAmount,
        isImported = true,
        establishmentName = result.establishmentName,
        discountAmount = result.discountAmount
    )

    // The stored total is the items' sum less the discount (the repository recalculates it).
    val expectedTotal = (result.items.sumOf { it.totalPrice } - result.discountAmount).coerceAtLeast(0.0)
    if (isAlreadyStored(repository, session.copy(totalAmount = expectedTotal))) return null
    return repository.importSessionAndItems(session, result.items)
}

/** Whether a stored session has the same time, market (any case) and total as this one. */
suspend fun isAlreadyStored(repository: ShoppingRepository, session: ShoppingSession): Boolean =
    repository.getAllSessionsDirect().any {
        it.timestamp == session.timestamp &&
            it.establishmentName.orEmpty().equals(session.establishmentName.orEmpty().trim(), ignoreCase = true) &&
            kotlin.math.abs(it.totalAmount - session.totalAmount) < 0.005
    }
