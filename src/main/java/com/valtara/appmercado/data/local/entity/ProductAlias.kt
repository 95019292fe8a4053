/*
 * Room table that maps each raw product name to one canonical name.
 */
package com.valtara.appmercado.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * Keyed by rawName, so there is at most one canonical name per raw name.
 */
@Serializable
@Entity(tableName = "product_aliases")
data class ProductAlias(
    @PrimaryKey val rawName: String,
    val canonicalName: String
)
