/*
 * Gives Room access to frequent_products: a reactive prefix search, a case-insensitive lookup by
 * name, and writes that replace any row with the same name.
 */
package com.valtara.appmercado.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valtara.appmercado.data.local.entity.FrequentProduct
import kotlinx.coroutines.flow.Flow

@Dao
interface FrequentProductDao {
    /**
     * Matches names that start with the query, or that contain a word starting with it. For
     * example, "lei" matches "Leite" and "Pó de leite". Any % or _ in the query acts as a
     * wildcard.
     */
    @Query("SELECT * FROM frequent_products WHERE name LIKE :query || '%' OR name LIKE '% ' || :query || '%' ORDER BY lastUsedTimestamp DESC")
    fun searchProducts(query: String): Flow<List<FrequentProduct>>

    /**
     * SQLite's LOWER folds only ASCII letters by default, so accented capitals are not matched
     * case-insensitively.
     */
    @Query("SELECT * FROM frequent_products WHERE LOWER(name) = LOWER(:name) LIMIT 1")
    suspend fun getProductByName(name: String): FrequentProduct?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(products: List<FrequentProduct>)

    /**
     * REPLACE deletes the old row with that name and inserts this one, so usageCount is whatever
     * the caller passes. It is not incremented here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(product: FrequentProduct)

    @Query("SELECT * FROM frequent_products")
    suspend fun getAllProductsDirect(): List<FrequentProduct>
}
