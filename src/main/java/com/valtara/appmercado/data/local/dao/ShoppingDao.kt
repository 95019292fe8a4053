/*
 * Reads and writes shopping sessions and their items, and builds reports from them. Sessions are
 * grouped by the exact monthYear string, and items are linked to sessions through sessionId. Flow
 * queries re-emit whenever the tables change, while the Direct and suspend calls return one
 * snapshot each. Totals and reports are computed from quantity × unitPrice, and the session's
 * discount is kept in its own column. Category and date changes are plain UPDATE statements keyed
 * on name, category or id.
 */
package com.valtara.appmercado.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import kotlinx.coroutines.flow.Flow

@Dao
interface ShoppingDao {

    // Retorna o ID da sessão inserida
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSession(session: ShoppingSession): Long

    // Inserir um único item
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItem(item: ShoppingItem): Long

    /**
     * The row is matched by its primary key, and all of its columns are overwritten.
     */
    @Update
    suspend fun updateItem(item: ShoppingItem)

    // Inserir múltiplos itens de uma vez
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertItems(items: List<ShoppingItem>)

    /**
     * monthYear is compared as an exact string, so callers must use the same format that was
     * stored.
     */
    @Query("SELECT * FROM shopping_sessions WHERE monthYear = :monthYear ORDER BY timestamp DESC")
    fun getSessionsByMonth(monthYear: String): Flow<List<ShoppingSession>>

    @Query("SELECT * FROM shopping_items WHERE sessionId = :sessionId")
    fun getItemsBySession(sessionId: Long): Flow<List<ShoppingItem>>

    /**
     * Sums quantity × unitPrice of the items: 2 × 5.00 plus 1 × 4.00 gives 14.00; the session's
     * discount is not subtracted here. SUM is NULL when the session has no items, hence Double?.
     */
    @Query("SELECT SUM(quantity * unitPrice) FROM shopping_items WHERE sessionId = :sessionId")
    suspend fun calculateTotalForSession(sessionId: Long): Double?

    // Atualiza o valor total de uma sessão específica
    @Query("UPDATE shopping_sessions SET totalAmount = :newTotal WHERE id = :sessionId")
    suspend fun updateSessionTotal(sessionId: Long, newTotal: Double)

    /**
     * Passing null clears the name.
     */
    @Query("UPDATE shopping_sessions SET establishmentName = :establishmentName WHERE id = :sessionId")
    suspend fun updateEstablishmentName(sessionId: Long, establishmentName: String?)

    /**
     * This explicit column list must cover every field ShoppingSession needs. A column added later
     * must be added here as well.
     */
    @Query("SELECT id, timestamp, establishmentName, totalAmount, monthYear, isImported, discountAmount FROM shopping_sessions ORDER BY timestamp DESC")
    fun getAllSessions(): Flow<List<ShoppingSession>>

    @Query("SELECT * FROM shopping_sessions")
    suspend fun getAllSessionsDirect(): List<ShoppingSession>

    /**
     * Selects items from every session of the month through a subquery on monthYear.
     */
    @Query("SELECT * FROM shopping_items WHERE sessionId IN (SELECT id FROM shopping_sessions WHERE monthYear = :monthYear)")
    fun getItemsByMonthYear(monthYear: String): Flow<List<ShoppingItem>>

    @Query("SELECT * FROM shopping_items")
    suspend fun getAllItemsDirect(): List<ShoppingItem>

    @Query("SELECT * FROM shopping_sessions WHERE id = :sessionId LIMIT 1")
    suspend fun getSessionById(sessionId: Long): ShoppingSession?

    // soma quantity * unitPrice
    @Query("""
        SELECT 
        t.name as name,
        SUM(t.quantity * t.unitPrice) / SUM(t.quantity) as averageUnitPrice,
        SUM(t.quantity) as totalQuantity,
        SUM(t.quantity * t.unitPrice) as totalSpent
        FROM shopping_items t 
        WHERE t.sessionId IN (SELECT id FROM shopping_sessions WHERE monthYear = :monthYear)
        GROUP BY t.name 
        ORDER BY totalSpent DESC, totalQuantity DESC
    """)
    /**
     * Weighted by quantity: 2 units for 10.00 and 1 for 4.00 gives 14.00/3 ≈ 4.67.
     */
    fun getMostPurchasedProductsByMonth(monthYear: String): Flow<List<ProductReport>>

    // soma quantity * unitPrice
    @Query("""
        SELECT 
        t.name as name,
        SUM(t.quantity) as totalQuantity,
        AVG(t.unitPrice) as averageUnitPrice,
        SUM(t.quantity * t.unitPrice) as totalSpent
        FROM shopping_items t 
        WHERE t.sessionId IN (SELECT id FROM shopping_sessions WHERE monthYear = :monthYear)
        GROUP BY t.name 
        ORDER BY totalSpent DESC, totalQuantity DESC
    """)
    /**
     * Unweighted mean of per-row unit prices: the same rows give (5.00+4.00)/2 = 4.50.
     */
    fun getHighestCostProductsByMonth(monthYear: String): Flow<List<ProductReport>>

    /**
     * Removes only the item rows with this sessionId; it does not touch the session row itself.
     */
    @Query("DELETE FROM shopping_items WHERE sessionId = :sessionId")
    suspend fun deleteItemsBySession(sessionId: Long)

    @Delete
    suspend fun deleteSession(session: ShoppingSession)

    @Delete
    suspend fun deleteItem(item: ShoppingItem)


    // Sugestões de estabelecimento — distinct, não vazios, sem nome duplicado
    @Query("SELECT DISTINCT establishmentName FROM shopping_sessions WHERE TRIM(establishmentName) != '' ORDER BY establishmentName ASC")
    fun getAllEstablishmentSuggestions(): Flow<List<String>>

    @Query("""
        SELECT DISTINCT name as name, category, 0.0 as lastPrice
        FROM shopping_items
        ORDER BY name ASC
    """)
    /**
     * DISTINCT covers name and category together, so a product under two categories appears twice;
     * lastPrice is fixed at 0.0 only to fill ProductSuggestion.
     */
    fun getAllRawProductSuggestions(): Flow<List<ProductSuggestion>>

    @Query("""
        SELECT t.name as name, t.category,
               AVG(t.quantity * t.unitPrice) as lastPrice 
        FROM shopping_items t
        GROUP BY t.name, t.category
        ORDER BY name ASC
    """)
    /**
     * Averages the line total (quantity × unitPrice), not the price per unit.
     */
    fun getAllProductSuggestions(): Flow<List<ProductSuggestion>>

    /**
     * Returns one row per matching item, so a session that lists the product on two lines appears
     * twice. The product name must match exactly.
     */
    @Query("""
        SELECT s.id, s.timestamp, s.establishmentName, s.totalAmount, s.monthYear, s.isImported, s.discountAmount 
        FROM shopping_sessions s 
        INNER JOIN shopping_items i ON s.id = i.sessionId 
        WHERE i.name = :productName 
        ORDER BY s.timestamp DESC
    """)
    fun getSessionsForProduct(productName: String): Flow<List<ShoppingSession>>

    /**
     * Same as getSessionsForProduct, but limited to sessions whose monthYear matches.
     */
    @Query("""
        SELECT s.id, s.timestamp, s.establishmentName, s.totalAmount, s.monthYear, s.isImported, s.discountAmount 
        FROM shopping_sessions s 
        INNER JOIN shopping_items i ON s.id = i.sessionId 
        WHERE i.name = :productName AND s.monthYear = :monthYear 
        ORDER BY s.timestamp DESC
    """)
    fun getSessionsForProductAndMonth(productName: String, monthYear: String): Flow<List<ShoppingSession>>

    @Query("""
        SELECT s.timestamp as timestamp, 
        AVG(i.unitPrice) as unitPrice
        FROM shopping_items i 
        INNER JOIN shopping_sessions s ON i.sessionId = s.id 
        WHERE i.name = :productName 
        GROUP BY i.sessionId
        ORDER BY s.timestamp ASC
    """)
    /**
     * One point per session: the mean unitPrice of the product's items in it.
     */
    fun getPriceHistoryForProduct(productName: String): Flow<List<PriceHistory>>

    /**
     * Same as getPriceHistoryForProduct, restricted to one month. Grouping by session keeps
     * exactly one timestamp per point.
     */
    @Query("""
        SELECT s.timestamp as timestamp, 
        AVG(i.unitPrice) as unitPrice
        FROM shopping_items i 
        INNER JOIN shopping_sessions s ON i.sessionId = s.id 
        WHERE i.name = :productName AND s.monthYear = :monthYear 
        GROUP BY i.sessionId
        ORDER BY s.timestamp ASC
    """)
    fun getPriceHistoryForProductAndMonth(productName: String, monthYear: String): Flow<List<PriceHistory>>

    // The four queries above, over several names: a product and the raw names linked to it.
    @Query("""
        SELECT s.id, s.timestamp, s.establishmentName, s.totalAmount, s.monthYear, s.isImported, s.discountAmount 
        FROM shopping_sessions s 
        INNER JOIN shopping_items i ON s.id = i.sessionId 
        WHERE i.name IN (:productNames) 
        ORDER BY s.timestamp DESC
    """)
    /**
     * Room expands the list into one placeholder per name. Sessions are repeated once per matching
     * item, as in the single-name query.
     */
    fun getSessionsForProducts(productNames: List<String>): Flow<List<ShoppingSession>>

    @Query("""
        SELECT s.id, s.timestamp, s.establishmentName, s.totalAmount, s.monthYear, s.isImported, s.discountAmount 
        FROM shopping_sessions s 
        INNER JOIN shopping_items i ON s.id = i.sessionId 
        WHERE i.name IN (:productNames) AND s.monthYear = :monthYear 
        ORDER BY s.timestamp DESC
    """)
    /**
     * Sessions of one month that hold any of the names, newest first.
     */
    fun getSessionsForProductsAndMonth(productNames: List<String>, monthYear: String): Flow<List<ShoppingSession>>

    @Query("""
        SELECT s.timestamp as timestamp, AVG(i.unitPrice) as unitPrice
        FROM shopping_items i 
        INNER JOIN shopping_sessions s ON i.sessionId = s.id 
        WHERE i.name IN (:productNames) 
        GROUP BY i.sessionId
        ORDER BY s.timestamp ASC
    """)
    /**
     * Averages unitPrice across all the given names within each session. For example, 3.00 for a
     * raw name and 5.00 for its canonical name in the same session give one point of 4.00.
     */
    fun getPriceHistoryForProducts(productNames: List<String>): Flow<List<PriceHistory>>

    @Query("""
        SELECT s.timestamp as timestamp, AVG(i.unitPrice) as unitPrice
        FROM shopping_items i 
        INNER JOIN shopping_sessions s ON i.sessionId = s.id 
        WHERE i.name IN (:productNames) AND s.monthYear = :monthYear 
        GROUP BY i.sessionId
        ORDER BY s.timestamp ASC
    """)
    /**
     * Same per-session average as getPriceHistoryForProducts, limited to one month.
     */
    fun getPriceHistoryForProductsAndMonth(productNames: List<String>, monthYear: String): Flow<List<PriceHistory>>

    /**
     * Updates every item with this exact name, in all sessions and all months.
     */
    @Query("UPDATE shopping_items SET category = :category WHERE name = :productName")
    suspend fun updateCategoryForProduct(productName: String, category: String)

    /**
     * Moves the category's items to 'Outros', the default that migration 3→4 gave older rows.
     */
    @Query("UPDATE shopping_items SET category = 'Outros' WHERE category = :category")
    suspend fun resetCategoryToOutros(category: String)

    /**
     * If newCategory is already in use, the two categories merge and cannot be told apart
     * afterwards.
     */
    @Query("UPDATE shopping_items SET category = :newCategory WHERE category = :oldCategory")
    suspend fun renameCategory(oldCategory: String, newCategory: String)

    @Query("UPDATE shopping_items SET category = :category WHERE id = :itemId")
    suspend fun updateCategoryForItemId(itemId: Long, category: String)

    /**
     * The discount is stored apart from totalAmount; calculateTotalForSession does not subtract
     * it.
     */
    @Query("UPDATE shopping_sessions SET discountAmount = :discount WHERE id = :sessionId")
    suspend fun updateSessionDiscount(sessionId: Long, discount: Double)

    /**
     * Returns one row per category that has items in the month, so categories with no spending are
     * absent. For example, items of 2 × 5.00 and 1 × 4.00 in "Limpeza" give totalSpent 14.00.
     */
    @Query(
        """
        SELECT 
            category, 
            SUM(quantity * unitPrice) as totalSpent 
        FROM shopping_items 
        WHERE sessionId IN (SELECT id FROM shopping_sessions WHERE monthYear = :monthYear)
        GROUP BY category 
        """
    )
    fun getCategoryDistributionByMonth(monthYear: String): Flow<List<CategorySum>>

    /**
     * timestamp and monthYear are written together, so month filters on sessions follow the new
     * date.
     */
    @Query("UPDATE shopping_sessions SET timestamp = :newTimestamp, monthYear = :newMonthYear WHERE id = :sessionId")
    suspend fun updateSessionDate(sessionId: Long, newTimestamp: Long, newMonthYear: String)
}
