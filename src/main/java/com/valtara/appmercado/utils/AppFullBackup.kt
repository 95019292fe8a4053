/*
 * Holds one serializable snapshot of the app's data, made of sessions plus frequent products,
 * aliases, custom categories and category overrides.
 */
package com.valtara.appmercado.utils

import com.valtara.appmercado.data.local.entity.FrequentProduct
import com.valtara.appmercado.data.local.entity.ProductAlias
import kotlinx.serialization.Serializable

/**
 * Every field except sessions has a default, so a decoder can read input that lacks them;
 * exportedAt takes the clock time when the object is built.
 */
@Serializable
data class AppFullBackup(
    val version: Int = 2,
    val exportedAt: Long = System.currentTimeMillis(),
    val appName: String = "SomaAi",
    val sessions: List<SessionBackup>,
    val frequentProducts: List<FrequentProduct> = emptyList(),
    val productAliases: List<ProductAlias> = emptyList(),
    val customCategories: List<CustomCategoryBackup> = emptyList(),
    val categoryOverrides: Map<String, String> = emptyMap()
)
