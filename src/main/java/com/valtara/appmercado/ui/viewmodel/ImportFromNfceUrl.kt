package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.remote.NfceGoParser
import com.valtara.appmercado.data.repository.ShoppingRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private suspend fun importFromNfceUrl(
    url: String,
    repository: ShoppingRepository,
    onError: (String) -> Unit,
    onComplete: (Long) -> Unit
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

        // Criar uma sessão de compra vinculada a esta nota
        val sessionDateStr = SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(Date(result.timestampMillis))
        // The session is stored as closed, and both its month key and its creation time come from
        // the receipt timestamp, not the import time.
        val session = ShoppingSession(
            monthYear = sessionDateStr,
            createdAt = result.timestampMillis,
            totalAmount = result.totalAmount,
            isClosed = true,
            storeName = result.establishmentName,
            totalDiscount = result.discountAmount
        )

        val sessionId = repository.importSessionAndItems(session, result.items)
        onComplete(sessionId)
    } catch (e: Exception) {
        e.printStackTrace()
        onError(e.localizedMessage ?: "Erro desconhecido ao processar QR Code")
    }
}
