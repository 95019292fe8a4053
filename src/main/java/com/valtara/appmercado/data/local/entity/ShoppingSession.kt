/*
 * One shopping session, stored as a row of the shopping_sessions Room table and serializable with
 * kotlinx.serialization.
 */
package com.valtara.appmercado.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * An id of 0 lets Room generate the key on insert; both amounts default to zero.
 */
@Serializable
@Entity(tableName = "shopping_sessions")
data class ShoppingSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val monthYear: String,
    val timestamp: Long,
    val totalAmount: Double = 0.0,
    val isImported: Boolean = false,
    val establishmentName: String? = null,
    val discountAmount: Double = 0.0
)
