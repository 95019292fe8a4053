package com.valtara.appmercado.utils

import kotlinx.serialization.Serializable

// Estilo (emoji + color) que sustituye al de una categoría.
@Serializable
data class CategoryStyleOverride(
    val emoji: String,
    val colorHex: String
)
