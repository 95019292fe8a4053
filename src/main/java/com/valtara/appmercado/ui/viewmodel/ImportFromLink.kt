/*
 * Decodes shared link data, imports the decoded pair through the repository and reports the new
 * session id, or calls onError when decoding gives null.
 */
package com.valtara.appmercado.ui.viewmodel

import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.ShareHelper

suspend fun importFromLink(repository: ShoppingRepository, deepLinkData: String, onComplete: (Long) -> Unit, onError: () -> Unit) {
    val decoded = ShareHelper.decodeFromData(deepLinkData)
    if (decoded != null) {
        // The pair's parts go in order as the two import arguments.
        val sessionId = repository.importSessionAndItems(decoded.first, decoded.second)
        onComplete(sessionId)
    } else {
        onError()
    }
}
