/*
 * Serializable category record: name, emoji, hex color string, custom flag defaulting false.
 */
package com.valtara.appmercado.utils

import kotlinx.serialization.Serializable

@Serializable
data class CustomCategoryItem(
    val name: String,
    val emoji: String,
    val colorHex: String,
    val isCustom: Boolean = false
)
