/*
 * One shopping-session item stored as a Room row and serializable with kotlinx, whose rows are
 * deleted with their parent session.
 */
package com.valtara.appmercado.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(
    tableName = "shopping_items",
    foreignKeys = [ForeignKey(
        entity = ShoppingSession::class,
        parentColumns = ["id"],
        childColumns = ["sessionId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("sessionId")]
)
data class ShoppingItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val name: String,
    val quantity: Int = 1,
    val unitPrice: Double = 0.0,
    val isChecked: Boolean = false,
    val category: String = "Outros"
) {
    /**
     * Has no backing field, so it is neither stored nor serialized and is recomputed on each read;
     * quantity 3 at 2.5 gives 7.5.
     */
    val totalPrice: Double get() = quantity * unitPrice
}
