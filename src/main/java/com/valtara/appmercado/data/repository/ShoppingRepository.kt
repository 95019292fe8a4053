package com.valtara.appmercado.data.repository

import android.content.Context
import com.valtara.appmercado.data.local.dao.FrequentProductDao
import com.valtara.appmercado.data.local.dao.ProductAliasDao
import com.valtara.appmercado.data.local.dao.ShoppingDao
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.data.local.entity.FrequentProduct
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductAlias
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.utils.CategoryHelper
import com.valtara.appmercado.utils.SessionBackup
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class ShoppingRepository(
    private val shoppingDao: ShoppingDao,
    private val frequentProductDao: FrequentProductDao,
    private val productAliasDao: ProductAliasDao? = null
) {
    /** Pre-computed reusable flow — never recreated on each read. */
    private val allProductAliases = productAliasDao?.getAllAliases() ?: flowOf(emptyList())

    fun getAllSessions(): Flow<List<ShoppingSession>> = shoppingDao.getAllSessions()

    fun getSessionsByMonth(monthYear: String): Flow<List<ShoppingSession>> = 
        shoppingDao.getSessionsByMonth(monthYear)

    fun getItemsBySession(sessionId: Long): Flow<List<ShoppingItem>> = 
        shoppingDao.getItemsBySession(sessionId)

    fun getMostPurchasedProductsByMonth(monthYear: String): Flow<List<ProductReport>> = 
        shoppingDao.getMostPurchasedProductsByMonth(monthYear)

    /** The month's products, costliest first; raw names linked to an official name count under it. */
    fun getHighestCostProductsByMonth(monthYear: String): Flow<List<ProductReport>> =
        combine(shoppingDao.getHighestCostProductsByMonth(monthYear), allProductAliases) { reports, aliases ->
            val official = aliases.associate { it.rawName to it.canonicalName }
            reports.groupBy { official[it.name] ?: it.name }
                .map { (name, group) -> ProductReport(name, group.sumOf { it.totalQuantity }, group.sumOf { it.totalSpent }) }
                .sortedWith(compareByDescending<ProductReport> { it.totalSpent }.thenByDescending { it.totalQuantity })
        }

    fun getCategoryDistributionByMonth(monthYear: String): Flow<List<CategorySum>> = 
        shoppingDao.getCategoryDistributionByMonth(monthYear)

    fun getItemsByMonth(monthYear: String): Flow<List<ShoppingItem>> =
        shoppingDao.getItemsByMonthYear(monthYear)

    /** [query] over the name asked for and the raw names linked to it, as the ranking counts them. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> withLinkedNames(productName: String, query: (List<String>) -> Flow<T>): Flow<T> =
        getRawNamesForCanonical(productName).flatMapLatest { rawNames -> query(listOf(productName) + rawNames) }

    fun getPriceHistoryForProduct(productName: String): Flow<List<PriceHistory>> =
        withLinkedNames(productName) { shoppingDao.getPriceHistoryForProducts(it) }

    fun getPriceHistoryForProductAndMonth(
        productName: String,
        monthYear: String
    ): Flow<List<PriceHistory>> =
        withLinkedNames(productName) { shoppingDao.getPriceHistoryForProductsAndMonth(it, monthYear) }

    fun getSessionsForProductAndMonth(productName: String, monthYear: String): Flow<List<ShoppingSession>> =
        withLinkedNames(productName) { shoppingDao.getSessionsForProductsAndMonth(it, monthYear) }

    fun getSessionsForProduct(productName: String): Flow<List<ShoppingSession>> =
        withLinkedNames(productName) { shoppingDao.getSessionsForProducts(it) }

    // ── Suggestions & Aliases ──────────────────────────────────────────────

    fun getAllProductSuggestions(): Flow<List<ProductSuggestion>> =
        shoppingDao.getAllProductSuggestions()

    fun getAllRawProductSuggestions(): Flow<List<ProductSuggestion>> =
        shoppingDao.getAllRawProductSuggestions()

    fun getAllEstablishmentSuggestions(): Flow<List<String>> =
        shoppingDao.getAllEstablishmentSuggestions()

    /** Returns the pre-computed aliases flow. */
    fun getAllProductAliases(): Flow<List<ProductAlias>> = allProductAliases

    fun getRawNamesForCanonical(canonicalName: String): Flow<List<String>> =
        productAliasDao?.getRawNamesForCanonical(canonicalName) ?: flowOf(emptyList())

    /** Trims and uppercases text using the pt-BR locale. */
    private fun String.toUpperPtBr(): String = this.trim().uppercase(Locale("pt", "BR"))

    /** Links a raw name to a canonical product name, creating or overwriting any existing mapping. */
    suspend fun linkProductAlias(rawName: String, canonicalName: String) {
        // Only the raw name is trimmed, while the canonical name is also uppercased. A blank
        // result on either side stores nothing.
        val key = rawName.trim()
        val value = canonicalName.toUpperPtBr()
        if (key.isBlank() || value.isBlank()) return
        productAliasDao?.insertOrUpdate(ProductAlias(rawName = key, canonicalName = value))
        // Linking an alias counts as one use of the canonical name.
        updateFrequentProduct(value)
    }

    /** Removes a single alias mapping. */
    suspend fun removeProductAlias(rawName: String) {
        // Trimmed to match the key form stored by linkProductAlias.
        productAliasDao?.deleteAlias(rawName.trim())
    }

    // ── Category mutations ─────────────────────────────────────────────────

    /** 
     * Updates the category for a product everywhere (all sessions / items).
     * Also applies it to the raw names aliased to this product.
     */
    suspend fun updateCategoryForProduct(productName: String, category: String) {
        val canonical = productName.trim()
        // Fix items stored with the canonical name
        shoppingDao.updateCategoryForProduct(canonical, category)
        
        // Find every raw string aliased to this product and fix them too
        val rawNames = productAliasDao?.getRawNamesForCanonical(canonical)?.firstOrNull() ?: emptyList()
        for (rawName in rawNames) {
            shoppingDao.updateCategoryForProduct(rawName, category)
        }
    }

    /** Updates the category of a single item by ID. */
    suspend fun updateCategoryForItemId(itemId: Long, category: String) {
        shoppingDao.updateCategoryForItemId(itemId, category)
    }


    private fun normalizeName(name: String): String {
        // Strip diacritics, then lowercase and trim
        val nfdNormalized = Normalizer.normalize(name, Normalizer.Form.NFD)
        val regex = "[\\p{InCombiningDiacriticalMarks}]".toRegex()
        return regex.replace(nfdNormalized, "").lowercase().trim()
    }

    suspend fun createSession(
        monthYear: String,
        establishmentName: String? = null,
        customTimestamp: Long? = null
    ): Long {
        val timestamp = customTimestamp ?: System.currentTimeMillis()
        return shoppingDao.insertSession(
            ShoppingSession(
                monthYear = monthYear, 
                timestamp = timestamp,
                establishmentName = establishmentName?.trim()?.takeIf { it.isNotBlank() }?.toUpperPtBr()
            )
        )
    }

    suspend fun updateSessionDate(sessionId: Long, newTimestamp: Long) {
        val sdf = java.text.SimpleDateFormat("MM/yyyy", java.util.Locale.getDefault())
        // The month key is derived from the new timestamp in the device's default time zone. A
        // timestamp in March gives "03/" followed by the four-digit year, so the session moves to
        // that month's listings.
        val currentMonthYear = sdf.format(java.util.Date(newTimestamp))
        shoppingDao.updateSessionDate(sessionId, newTimestamp, currentMonthYear)
    }

    suspend fun updateEstablishmentName(sessionId: Long, establishmentName: String?) {
        val sanitized = establishmentName?.trim()?.takeIf { it.isNotBlank() }?.toUpperPtBr()
        shoppingDao.updateEstablishmentName(sessionId, sanitized)
    }

    suspend fun insertItem(item: ShoppingItem) {
        val sanitizedItem = item.copy(name = item.name.toUpperPtBr())
        // The item is inserted before the total is recalculated, so the new row is included in the
        // sum.
        shoppingDao.insertItem(sanitizedItem)
        recalculateTotal(sanitizedItem.sessionId)
        updateFrequentProduct(sanitizedItem.name)
    }

    suspend fun updateItem(item: ShoppingItem) {
        val sanitizedItem = item.copy(name = item.name.toUpperPtBr())
        shoppingDao.updateItem(sanitizedItem)
        recalculateTotal(sanitizedItem.sessionId)
    }

    suspend fun deleteItem(item: ShoppingItem) {
        shoppingDao.deleteItem(item)
        recalculateTotal(item.sessionId)
    }

    suspend fun deleteSession(session: ShoppingSession) {
        // Items are deleted before their session, so no items are left referring to a removed
        // session.
        shoppingDao.deleteItemsBySession(session.id)
        shoppingDao.deleteSession(session)
    }

    private suspend fun recalculateTotal(sessionId: Long) {
        val subtotal = shoppingDao.calculateTotalForSession(sessionId) ?: 0.0
        // Load the current discount and apply it, never going below zero.
        val session = shoppingDao.getSessionById(sessionId)
        // Subtotal minus the stored discount, clamped at zero: a subtotal of 50.0 with a discount
        // of 60.0 stores 0.0. A session with no items yields a null sum, treated as 0.0.
        val discounted = (subtotal - (session?.discountAmount ?: 0.0)).coerceAtLeast(0.0)
        shoppingDao.updateSessionTotal(sessionId, discounted)
    }

    suspend fun updateSessionDiscount(sessionId: Long, discount: Double) {
        shoppingDao.updateSessionDiscount(sessionId, discount)
        recalculateTotal(sessionId)
    }

    fun searchFrequentProducts(query: String): Flow<List<FrequentProduct>> = 
        frequentProductDao.searchProducts(query)

    private suspend fun updateFrequentProduct(name: String) {
        // Keep name as given, just trim whitespace
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return
        
        // Lookup is by the exact trimmed name. A match has its usage count raised by one and its
        // lastUsedTimestamp refreshed. Otherwise a new entry starts from FrequentProduct's own defaults.
        val existing = frequentProductDao.getProductByName(cleanName)
        if (existing != null) {
            frequentProductDao.insertOrUpdate(
                existing.copy(
                    lastUsedTimestamp = System.currentTimeMillis(),
                    usageCount = existing.usageCount + 1
                )
            )
        } else {
            frequentProductDao.insertOrUpdate(
                FrequentProduct(name = cleanName, lastUsedTimestamp = System.currentTimeMillis())
            )
        }
    }

    /**
     * Stores a session as given, with its total and no items (a note of the NF Goiana portal);
     * nothing recalculates that total. Returns the new session ID.
     */
    suspend fun insertSessionWithTotal(session: ShoppingSession): Long =
        shoppingDao.insertSession(
            session.copy(id = 0, establishmentName = session.establishmentName?.trim()?.takeIf { it.isNotBlank() }?.toUpperPtBr())
        )

    suspend fun getAllSessionsDirect(): List<ShoppingSession> = 
        shoppingDao.getAllSessionsDirect()


    /**
     * Imports a session with items into the same database.
     * Marks the session as imported and recalculates the total.
     * Returns the new session ID.
     */
    suspend fun importSessionAndItems(session: ShoppingSession, items: List<ShoppingItem>): Long {
        val importedSession = session.copy(
            id = 0, 
            isImported = true,
            establishmentName = session.establishmentName?.trim()?.takeIf { it.isNotBlank() }?.toUpperPtBr()
        )
        val newSessionId = shoppingDao.insertSession(importedSession)
        // Each item's id is reset and it is attached to the new session, with its name uppercased
        // as in insertItem.
        val newItems = items.map { it.copy(id = 0, sessionId = newSessionId, name = it.name.toUpperPtBr()) }
        shoppingDao.insertItems(newItems)
        recalculateTotal(newSessionId)
        return newSessionId
    }

    /**
     * Replaces all items of a session with new items.
     * Also updates the session discount and recalculates the total.
     */
    suspend fun replaceSessionItems(
        sessionId: Long,
        newItems: List<ShoppingItem>,
        discount: Double
    ) {
        // All existing items go first; each new item's id is reset to 0 and it is reattached to
        // this session.
        shoppingDao.deleteItemsBySession(sessionId)
        val reindexed = newItems.map { it.copy(id = 0, sessionId = sessionId, name = it.name.toUpperPtBr()) }
        shoppingDao.insertItems(reindexed)
        // The discount is written before recalculateTotal because recalculateTotal reads the
        // discount back from the stored session.
        shoppingDao.updateSessionDiscount(sessionId, discount)
        recalculateTotal(sessionId)
        // Runs once per item, so a name listed twice in newItems gets its usage count raised
        // twice.
        reindexed.forEach { updateFrequentProduct(it.name) }
    }

    /** Renames a category in the database. */
    suspend fun renameCategory(oldCategory: String, newCategory: String) {
        shoppingDao.renameCategory(oldCategory, newCategory)
    }

    /** Resets the items of a category back to 'Outros'. */
    suspend fun resetCategoryToOutros(category: String) {
        shoppingDao.resetCategoryToOutros(category)
    }

    /**
     * Exports the entire database (sessions, products, aliases, custom categories and category overrides) to a JSON string.
     */
    suspend fun exportFullBackupJson(): String {
        val sessions = shoppingDao.getAllSessionsDirect()
        val allItems = shoppingDao.getAllItemsDirect()
        // Items whose sessionId matches no exported session are left out of the backup. A session
        // without items gets an empty list.
        val itemsBySession = allItems.groupBy { it.sessionId }
        
        val sessionBackups = sessions.map { session ->
            SessionBackup(
                session = session,
                items = itemsBySession[session.id] ?: emptyList()
            )
        }
        
        val products = frequentProductDao.getAllProductsDirect()
        val aliases = productAliasDao?.getAllAliasesDirect() ?: emptyList()
        val customCats = CategoryHelper.getCustomCategoryBackups()
        val catOverrides = CategoryHelper.getAllOverrides()
        
        return com.valtara.appmercado.utils.BackupHelper.exportToJson(
            sessions = sessionBackups,
            products = products,
            aliases = aliases,
            customCategoryBackups = customCats,
            categoryOverrides = catOverrides
        )
    }

    /**
     * Restores a complete backup JSON. Returns the number of sessions imported.
     */
    suspend fun restoreFullBackupJson(context: Context, jsonString: String): Int {
        val backup = com.valtara.appmercado.utils.BackupHelper.importFromJson(jsonString)
        
        var restoredSessionsCount = 0
        // 1. Restore sessions and items
        for (sbk in backup.sessions) {
            val session = sbk.session
            // The id returned for each inserted session becomes the sessionId of that session's
            // items, so items follow their session even when ids change.
            val newSessionId = shoppingDao.insertSession(
                session.copy(id = 0)
            )
            val remappedItems = sbk.items.map { item -> 
                item.copy(id = 0, sessionId = newSessionId)
            }
            if (remappedItems.isNotEmpty()) {
                shoppingDao.insertItems(remappedItems)
            }
            recalculateTotal(newSessionId)
            restoredSessionsCount++
        }
        
        // 2. Restore products
        if (backup.frequentProducts.isNotEmpty()) {
            frequentProductDao.insertAll(backup.frequentProducts)
        }
        
        // 3. Restore aliases
        if (backup.productAliases.isNotEmpty()) {
            productAliasDao?.insertAll(backup.productAliases)
        }
        
        // 4. Restore custom categories and category mappings
        if (backup.customCategories.isNotEmpty() || backup.categoryOverrides.isNotEmpty()) {
            CategoryHelper.restoreFromBackup(
                context = context,
                backupCategories = backup.customCategories,
                overrides = backup.categoryOverrides
            )
        }
        
        // Counts every session in the backup, including those with no items.
        return restoredSessionsCount
    }
}
