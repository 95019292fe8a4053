package com.valtara.appmercado.utils

import kotlinx.serialization.Serializable

/**
 * A backup entry without isCustom decodes as custom, through its default.
 */
@Serializable
data class CustomCategoryBackup(
    val name: String,
    val emoji: String,
    val colorHex: String,
    val isCustom: Boolean = true // Marca la categoría como personalizada
)
