/*
 * Defines the Room database that holds shopping sessions, their items, frequent products and
 * product aliases, and hands out one shared instance of it. getDatabase builds the instance lazily
 * with double-checked locking on a volatile field, and callers reach the tables only through the
 * three abstract DAO accessors. The five migrations carry the schema step by step from version 1
 * to 6 by adding columns and one table. If no migration path fits, the builder's destructive
 * fallback drops and recreates the tables.
 */
package com.valtara.appmercado.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.valtara.appmercado.data.local.dao.FrequentProductDao
import com.valtara.appmercado.data.local.dao.ProductAliasDao
import com.valtara.appmercado.data.local.dao.ShoppingDao
import com.valtara.appmercado.data.local.entity.FrequentProduct
import com.valtara.appmercado.data.local.entity.ProductAlias
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession

/**
 * version must equal the end version of the last migration added in getDatabase. Raising it
 * without adding a matching Migration lets the destructive fallback wipe stored data. With
 * exportSchema false, no schema file is written.
 */
@Database(
    entities = [ShoppingSession::class, ShoppingItem::class, FrequentProduct::class, ProductAlias::class],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun shoppingDao(): ShoppingDao
    abstract fun frequentProductDao(): FrequentProductDao
    abstract fun productAliasDao(): ProductAliasDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked read at the top of
         * getDatabase.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Adding a NOT NULL column needs a DEFAULT so rows that already exist get a value; here
         * existing sessions get isImported 0.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE shopping_sessions ADD COLUMN isImported INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE shopping_sessions ADD COLUMN establishmentName TEXT DEFAULT NULL")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing items get 'Outros', the same value that
                // ShoppingDao.resetCategoryToOutros writes.
                database.execSQL("ALTER TABLE shopping_items ADD COLUMN category TEXT NOT NULL DEFAULT 'Outros'")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE shopping_sessions ADD COLUMN discountAmount REAL NOT NULL DEFAULT 0.0")
            }
        }

        /**
         * Room checks the table against the ProductAlias entity when the database opens, so these
         * columns must match what it expects. IF NOT EXISTS keeps the step from failing when the
         * table is already there.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS product_aliases (
                        rawName TEXT NOT NULL PRIMARY KEY,
                        canonicalName TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * The first read takes no lock, so calls after the first build return at once.
         */
        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a second thread that waited builds no second
                // instance. Only the application context is kept, because this instance outlives
                // any Activity.
                INSTANCE?.let { return it }
                // This is the file name on disk; changing it opens a different, empty database.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_mercado_db"
                )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
