/*
 * Removes a custom category from CategoryHelper's storage, then has the repository reset that
 * category name in stored data.
 */
package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper

suspend fun deleteCustomCategoryAndReset(repository: ShoppingRepository, context: Context, name: String) {
    CategoryHelper.deleteCustomCategory(context, name)
    repository.resetCategoryToOutros(name)
}
