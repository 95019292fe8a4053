/*
 * Tests ShoppingRepository against real Room databases. Most tests build their own in-memory
 * AppDatabase, closed after the test, and act only through the repository, then read back through
 * its flows or the DAOs. The cases cover how session totals follow items and discounts, the
 * monthly report queries, and product aliases that fold raw receipt names into one product. They
 * also cover a full JSON backup restored into an empty database, and the migration of a version 5
 * database file opened through the app's own getDatabase. Names given in any case or with extra
 * spaces are expected back trimmed and upper-cased.
 */
package com.valtara.appmercado.data.repository

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.CategorySum
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductAlias
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.utils.CategoryHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShoppingRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val databases = mutableListOf<AppDatabase>()

    private fun newRepository(): Pair<AppDatabase, ShoppingRepository> {
        // Main-thread queries are allowed because the tests call the DAOs from runBlocking on the
        // test thread.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        // Kept so the @After step closes every database a test opened, including the second one in
        // the backup test.
        databases += db
        return db to ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    }

    @After
    fun close() = databases.forEach { it.close() }

    @Test
    fun sessionTotalFollowsItsItemsLessTheDiscountNeverBelowZero() = runBlocking {
        val (db, repo) = newRepository()
        // The market name is trimmed and upper-cased on creation.
        val id = repo.createSession("03/2024", "  mercado bom ", 1_000L)
        repo.insertItem(ShoppingItem(sessionId = id, name = " arroz ", quantity = 2, unitPrice = 5.0))
        repo.insertItem(ShoppingItem(sessionId = id, name = "feijão", quantity = 1, unitPrice = 4.0))
        // " arroz " and "Arroz" both become ARROZ. The two items stay separate, but the frequent
        // product counts both uses.
        repo.insertItem(ShoppingItem(sessionId = id, name = "Arroz", quantity = 1, unitPrice = 0.5))
        val session = repo.getAllSessionsDirect().single()
        // Total 2 × 5.0 + 4.0 + 0.5 = 14.5; the other session fields keep their defaults.
        assertEquals(ShoppingSession(id, "03/2024", 1_000L, 14.5, establishmentName = "MERCADO BOM"), session)
        assertEquals(2, db.frequentProductDao().getProductByName("ARROZ")!!.usageCount)

        // A discount larger than the 14.5 of items clamps the total at 0 instead of letting it go
        // negative.
        repo.updateSessionDiscount(id, 20.0)
        assertEquals(0.0, repo.getAllSessionsDirect().single().totalAmount, 0.0)
        repo.updateSessionDiscount(id, 1.5)
        repo.deleteItem(repo.getItemsBySession(id).first().first { it.name == "FEIJÃO" })
        // With the 4.0 item removed, 10.5 − 1.5 = 9.0.
        assertEquals(9.0, repo.getAllSessionsDirect().single().totalAmount, 1e-9)

        // A blank market name is stored as null.
        repo.updateEstablishmentName(id, "  ")
        assertNull(repo.getAllSessionsDirect().single().establishmentName)
        // Deleting the session also removes its items.
        repo.deleteSession(repo.getAllSessionsDirect().single())
        assertTrue(repo.getAllSessionsDirect().isEmpty() && db.shoppingDao().getAllItemsDirect().isEmpty())
    }

    @Test
    fun reportQueriesReadItemsThroughTheirSessionsMonth() = runBlocking {
        val (_, repo) = newRepository()
        val a = repo.createSession("03/2024", null, 1_000L)
        val b = repo.createSession("03/2024", null, 2_000L)
        val c = repo.createSession("04/2024", null, 3_000L)
        repo.insertItem(ShoppingItem(sessionId = a, name = "ARROZ", quantity = 2, unitPrice = 5.0, category = "Mercearia"))
        repo.insertItem(ShoppingItem(sessionId = a, name = "LEITE", quantity = 1, unitPrice = 4.0, category = "Laticínios"))
        repo.insertItem(ShoppingItem(sessionId = b, name = "ARROZ", quantity = 1, unitPrice = 4.0, category = "Mercearia"))
        repo.insertItem(ShoppingItem(sessionId = c, name = "ARROZ", quantity = 3, unitPrice = 6.0, category = "Mercearia"))

        // March holds sessions a and b: ARROZ is 2 + 1 = 3 units for 10.0 + 4.0 = 14.0, and the
        // April purchase is left out.
        val march = listOf(ProductReport("ARROZ", 3, 14.0), ProductReport("LEITE", 1, 4.0))
        assertEquals(march, repo.getMostPurchasedProductsByMonth("03/2024").first())
        assertEquals(march, repo.getHighestCostProductsByMonth("03/2024").first())
        // Compared as sets, so the order of the categories is not part of the check.
        assertEquals(setOf(CategorySum("Mercearia", 14.0), CategorySum("Laticínios", 4.0)),
            repo.getCategoryDistributionByMonth("03/2024").first().toSet())
        // April's one item: 3 × 6.0 = 18.0.
        assertEquals(listOf(18.0), repo.getItemsByMonth("04/2024").first().map { it.totalPrice })
        // Sessions come newest timestamp first.
        assertEquals(listOf(c, b, a), repo.getAllSessions().first().map { it.id })
        assertEquals(listOf(b, a), repo.getSessionsForProductAndMonth("ARROZ", "03/2024").first().map { it.id })
        assertEquals(listOf(a), repo.getSessionsForProduct("LEITE").first().map { it.id })
        // The price history gives each purchase's unit price at its session's timestamp, oldest
        // first.
        assertEquals(listOf(PriceHistory(1_000L, 5.0), PriceHistory(2_000L, 4.0), PriceHistory(3_000L, 6.0)),
            repo.getPriceHistoryForProduct("ARROZ").first())
        assertEquals(listOf(PriceHistory(3_000L, 6.0)), repo.getPriceHistoryForProductAndMonth("ARROZ", "04/2024").first())
        assertEquals(ProductSuggestion("LEITE", 4.0, "Laticínios"), repo.getAllProductSuggestions().first().last())

        // 15 May 2024 at noon UTC is in May in every time zone
        repo.updateSessionDate(a, 1_715_774_400_000L)
        // Changing the date moves session a to May's month, so only b stays in March.
        assertEquals(listOf(a), repo.getSessionsByMonth("05/2024").first().map { it.id })
        assertEquals(listOf(b), repo.getSessionsByMonth("03/2024").first().map { it.id })
    }

    @Test
    fun aliasesLinkRawNamesToAProductAndCarryItsCategory() = runBlocking {
        val (db, repo) = newRepository()
        val id = repo.createSession("03/2024", null, 1_000L)
        repo.insertItem(ShoppingItem(sessionId = id, name = "ARROZ TIO JOAO 5KG", unitPrice = 20.0))
        // Both names are trimmed and upper-cased. A blank official name links nothing, so only one
        // alias exists.
        repo.linkProductAlias(" ARROZ TIO JOAO 5KG ", "arroz")
        repo.linkProductAlias("FEIJAO", "  ")
        assertEquals(listOf(ProductAlias("ARROZ TIO JOAO 5KG", "ARROZ")), repo.getAllProductAliases().first())
        assertEquals(listOf("ARROZ TIO JOAO 5KG"), repo.getRawNamesForCanonical("ARROZ").first())

        // Changing the category of the official name also changes the item stored under its linked
        // raw name.
        repo.updateCategoryForProduct("ARROZ", "Grãos")
        assertEquals("Grãos", repo.getItemsBySession(id).first().single().category)
        // Removal trims the raw name too, so the name with a trailing space still finds the alias.
        repo.removeProductAlias("ARROZ TIO JOAO 5KG ")
        assertTrue(db.productAliasDao().getAllAliasesDirect().isEmpty())
    }

    @Test
    fun aLinkedRawNamesPurchasesAreInItsOfficialNamesHistoryUntilTheLinkIsRemoved() = runBlocking {
        val (_, repo) = newRepository()
        val a = repo.createSession("03/2024", null, 1_000L)
        val b = repo.createSession("03/2024", null, 2_000L)
        repo.insertItem(ShoppingItem(sessionId = a, name = "CAFE PILAO 500G", unitPrice = 18.0))
        repo.insertItem(ShoppingItem(sessionId = b, name = "CAFÉ PILÃO 500G", unitPrice = 20.0))
        // Links the accented raw name to the unaccented one; until this call the two spellings are
        // separate products.
        repo.linkProductAlias("CAFÉ PILÃO 500G", "CAFE PILAO 500G")
        val both = listOf(PriceHistory(1_000L, 18.0), PriceHistory(2_000L, 20.0))
        // With the link in place, the official name's history and session lists include the
        // purchase made under the linked name; sessions come newest first.
        assertEquals(both, repo.getPriceHistoryForProduct("CAFE PILAO 500G").first())
        assertEquals(both, repo.getPriceHistoryForProductAndMonth("CAFE PILAO 500G", "03/2024").first())
        assertEquals(listOf(b, a), repo.getSessionsForProduct("CAFE PILAO 500G").first().map { it.id })
        assertEquals(listOf(b, a), repo.getSessionsForProductAndMonth("CAFE PILAO 500G", "03/2024").first().map { it.id })

        repo.removeProductAlias("CAFÉ PILÃO 500G")
        // After the link is removed, only the purchase made under the official name itself
        // remains.
        assertEquals(listOf(PriceHistory(1_000L, 18.0)), repo.getPriceHistoryForProduct("CAFE PILAO 500G").first())
        assertEquals(listOf(a), repo.getSessionsForProduct("CAFE PILAO 500G").first().map { it.id })
    }

    @Test
    fun fullBackupRestoredIntoAnEmptyDatabaseGivesBackTheSameData() = runBlocking<Unit> {
        val (db, repo) = newRepository()
        // Custom categories and per-product category choices are kept by CategoryHelper through
        // the context, outside the database, so the backup has to carry them as well.
        CategoryHelper.addCustomCategory(context, "Bebê", "🍼", "#F472B6")
        CategoryHelper.setCustomCategory(context, "Fralda P", "Bebê")
        val id = repo.createSession("03/2024", "Farmácia", 1_000L)
        repo.insertItem(ShoppingItem(sessionId = id, name = "Fralda P", quantity = 2, unitPrice = 50.0, category = "Bebê"))
        repo.updateSessionDiscount(id, 10.0)
        repo.linkProductAlias("FRALDA P 30UN", "Fralda P")
        val json = repo.exportFullBackupJson()
        // The category is deleted before restoring, so the restore has to recreate it from the
        // backup.
        CategoryHelper.deleteCustomCategory(context, "Bebê")

        val (restoredDb, restored) = newRepository()
        // The spaces and newlines around the JSON are ignored on import; the expected count of 1
        // matches the one session exported.
        assertEquals(1, restored.restoreFullBackupJson(context, "\n $json \n"))
        // Rows compare equal with their ids, so restoring into an empty database keeps the
        // original ids.
        assertEquals(db.shoppingDao().getAllSessionsDirect(), restoredDb.shoppingDao().getAllSessionsDirect())
        assertEquals(db.shoppingDao().getAllItemsDirect(), restoredDb.shoppingDao().getAllItemsDirect())
        assertEquals(db.frequentProductDao().getAllProductsDirect(), restoredDb.frequentProductDao().getAllProductsDirect())
        assertEquals(db.productAliasDao().getAllAliasesDirect(), restoredDb.productAliasDao().getAllAliasesDirect())
        assertTrue(CategoryHelper.isCustomCategory("Bebê"))
        // The product's category choice comes back too, and is found with the name in lower case.
        assertEquals("Bebê", CategoryHelper.getCategory("fralda p"))
        // Removed again because CategoryHelper's state outlives the test's database.
        CategoryHelper.deleteCustomCategory(context, "Bebê")
    }

    @Test
    fun version5DatabaseIsMigratedKeepingItsSessionsUnderTheV6IdentityHash() = runBlocking {
        // The file sits under the app's database name, so getDatabase below opens this file
        // instead of creating a new one.
        val file = context.getDatabasePath("app_mercado_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // Builds the version 5 schema by hand; it has no product alias table.
            execSQL("CREATE TABLE shopping_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, monthYear TEXT NOT NULL, timestamp INTEGER NOT NULL, totalAmount REAL NOT NULL, isImported INTEGER NOT NULL, establishmentName TEXT, discountAmount REAL NOT NULL)")
            execSQL("CREATE TABLE shopping_items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sessionId INTEGER NOT NULL, name TEXT NOT NULL, quantity INTEGER NOT NULL, unitPrice REAL NOT NULL, isChecked INTEGER NOT NULL, category TEXT NOT NULL, FOREIGN KEY(sessionId) REFERENCES shopping_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            execSQL("CREATE INDEX index_shopping_items_sessionId ON shopping_items (sessionId)")
            execSQL("CREATE TABLE frequent_products (name TEXT NOT NULL, lastUsedTimestamp INTEGER NOT NULL, usageCount INTEGER NOT NULL, PRIMARY KEY(name))")
            // One session with isImported 1 and a market name, to show that the migration keeps
            // each column.
            execSQL("INSERT INTO shopping_sessions VALUES (7, '03/2024', 1000, 12.5, 1, 'MERCADO', 0.0)")
            // The user version marks the file as version 5, so Room migrates it when opening.
            version = 5
            close()
        }
        val db = AppDatabase.getDatabase(context)
        // The session comes back with id 7 and all of its values.
        assertEquals(listOf(ShoppingSession(7, "03/2024", 1_000L, 12.5, true, "MERCADO")), db.shoppingDao().getAllSessionsDirect())
        // Inserting an alias succeeds only if the migration created the alias table.
        db.productAliasDao().insertOrUpdate(ProductAlias("LEITE NINHO", "LEITE"))
        // Room keeps the schema's identity hash in room_master_table; after the migration it must
        // equal the hash this test expects for version 6.
        db.openHelper.readableDatabase.query("SELECT identity_hash FROM room_master_table").use {
            it.moveToFirst()
            assertEquals("6040d8b8978b4f8bcf92c55e3b39d919", it.getString(0))
        }
    }
}
