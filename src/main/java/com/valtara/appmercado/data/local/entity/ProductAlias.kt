package com.valtara.appmercado.data.local.entity

import kotlinx.serialization.Serializable

/**
 * Property names become serialized keys, so renaming either breaks previously encoded aliases.
 */
@Serializable
data class ProductAlias(
    val rawName: String,
    val canonicalName: String
)
