/*
 * Maps raw product names to canonical names, keyed on rawName so each raw name has at most one
 * canonical name. Reads come as one-shot suspend calls or as flows that re-emit on change, and
 * every insert replaces the row on key conflict.
 */
package com.valtara.appmercado.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valtara.appmercado.data.local.entity.ProductAlias
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductAliasDao {

    // Retorna o nome canônico para um nome cru, ou null se não houver alias
    @Query("SELECT canonicalName FROM product_aliases WHERE rawName = :rawName LIMIT 1")
    suspend fun getCanonicalName(rawName: String): String?

    // Reativo — emite novamente quando a tabela muda
    @Query("SELECT * FROM product_aliases ORDER BY canonicalName ASC, rawName ASC")
    fun getAllAliases(): Flow<List<ProductAlias>>

    /**
     * Returns a one-time snapshot, unlike the reactive getAllAliases.
     */
    @Query("SELECT * FROM product_aliases")
    suspend fun getAllAliasesDirect(): List<ProductAlias>

    /**
     * Re-aliasing a rawName that already exists overwrites its previous canonicalName rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(alias: ProductAlias)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(aliases: List<ProductAlias>)

    @Query("DELETE FROM product_aliases WHERE rawName = :rawName")
    suspend fun deleteAlias(rawName: String)

    /**
     * Removes every alias pointing at canonicalName. A canonical name only has a row of its own if
     * it also appears as a rawName.
     */
    @Query("DELETE FROM product_aliases WHERE canonicalName = :canonicalName")
    suspend fun deleteAliasesForCanonical(canonicalName: String)

    /**
     * The = comparison uses SQLite's default case-sensitive collation, so "Arroz" and "arroz" are
     * different canonical names here.
     */
    @Query("SELECT rawName FROM product_aliases WHERE canonicalName = :canonicalName")
    fun getRawNamesForCanonical(canonicalName: String): Flow<List<String>>
}
