package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper

suspend fun updateCategory(
    context: Context,
    oldName: String,
    newName: String,
    emoji: String,
    colorHex: String,
    repository: ShoppingRepository
) {
    val updated = CategoryHelper.updateCategory(context, oldName, newName, emoji, colorHex)
    // Stored items are renamed only when the name truly changes and is not refused as taken; a
    // change of case alone updates just the CategoryHelper entry.
    if (updated && !oldName.equals(newName, ignoreCase = true)) {
        repository.renameCategory(oldName, newName)
    }
}
