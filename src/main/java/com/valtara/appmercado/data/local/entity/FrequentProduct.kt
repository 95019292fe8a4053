/*
 * Room row of frequent_products, also serializable through kotlinx.serialization; usageCount
 * defaults to 1 when it is omitted.
 */
package com.valtara.appmercado.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "frequent_products")
data class FrequentProduct (
    @PrimaryKey val name: String,
    val lastUsedTimestamp: Long,
    val usageCount: Int = 1
)
