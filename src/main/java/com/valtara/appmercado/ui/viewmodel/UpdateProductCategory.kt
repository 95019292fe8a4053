/*
 * Sets a product's category in both CategoryHelper's custom entry and the stored items.
 */
package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper

suspend fun updateProductCategory(
    context: Context,
    productName: String,
    newCategory: String,
    repository: ShoppingRepository
) {
    // If the repository call throws, the helper entry stays changed.
    CategoryHelper.setCustomCategory(context, productName, newCategory)
    repository.updateCategoryForProduct(productName, newCategory)
}
