package com.valtara.appmercado.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.valtara.appmercado.data.local.dao.FrequentProductDao;
import com.valtara.appmercado.data.local.dao.FrequentProductDao_Impl;
import com.valtara.appmercado.data.local.dao.ProductAliasDao;
import com.valtara.appmercado.data.local.dao.ProductAliasDao_Impl;
import com.valtara.appmercado.data.local.dao.ShoppingDao;
import com.valtara.appmercado.data.local.dao.ShoppingDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's concrete database for schema version 6, with four tables: shopping_sessions,
 * shopping_items, frequent_products and product_aliases. The DAO fields are volatile so the
 * double-checked getters below publish fully built instances.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile FrequentProductDao _frequentProductDao;
    private volatile ShoppingDao _shoppingDao;
    private volatile ProductAliasDao _productAliasDao;

    @Override
    // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Version 6 must change together with the DDL and the expected TableInfo below. No
        // auto-migrations are declared here, so an older file needs some other upgrade path.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(6) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Each table's DDL must match its TableInfo in onValidateSchema column for column,
                // or opening the database fails validation.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `shopping_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `monthYear` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `totalAmount` REAL NOT NULL, `isImported` INTEGER NOT NULL, `establishmentName` TEXT, `discountAmount` REAL NOT NULL)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `shopping_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `unitPrice` REAL NOT NULL, `isChecked` INTEGER NOT NULL, `category` TEXT NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `shopping_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                // The index name and column are checked by name in onValidateSchema, so renaming
                // it here alone breaks validation.
                supportSQLiteDatabase.execSQL("CREATE INDEX IF NOT EXISTS `index_shopping_items_sessionId` ON `shopping_items` (`sessionId`)");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `frequent_products` (`name` TEXT NOT NULL, `lastUsedTimestamp` INTEGER NOT NULL, `usageCount` INTEGER NOT NULL, PRIMARY KEY(`name`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `product_aliases` (`rawName` TEXT NOT NULL, `canonicalName` TEXT NOT NULL, PRIMARY KEY(`rawName`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the first hash passed to the helper below; Room compares
                // the stored row 42 with it on open.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6040d8b8978b4f8bcf92c55e3b39d919')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `shopping_sessions`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `shopping_items`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `frequent_products`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `product_aliases`");
                // Callbacks are told only after every table is gone, so onDestructiveMigration
                // always sees an empty schema.
                List list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                List list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set before the invalidation tracker starts, because the tracker
                // runs its setup through this connection.
                AppDatabase_Impl.this.mDatabase = supportSQLiteDatabase;
                supportSQLiteDatabase.execSQL("PRAGMA foreign_keys = ON");
                AppDatabase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                List list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // None of these tables is FTS, so there should be no triggers to drop; this stays
                // harmless before migrations.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Column arguments are name, type, notNull and primary-key position (1 = first key
                // column, 0 = not a key). Tables are checked in order, and the first mismatch
                // returns a message naming that table and its entity.
                HashMap hashMap = new HashMap(7);
                hashMap.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                hashMap.put("monthYear", new TableInfo.Column("monthYear", "TEXT", true, 0, null, 1));
                hashMap.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
                hashMap.put("totalAmount", new TableInfo.Column("totalAmount", "REAL", true, 0, null, 1));
                hashMap.put("isImported", new TableInfo.Column("isImported", "INTEGER", true, 0, null, 1));
                // establishmentName is the only nullable column, which matches its TEXT column
                // without NOT NULL.
                hashMap.put("establishmentName", new TableInfo.Column("establishmentName", "TEXT", false, 0, null, 1));
                hashMap.put("discountAmount", new TableInfo.Column("discountAmount", "REAL", true, 0, null, 1));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("shopping_sessions", hashMap, hashSet, hashSet2);
                TableInfo tableInfoRead = TableInfo.read(supportSQLiteDatabase, "shopping_sessions");
                if (tableInfo.equals(tableInfoRead)) {
                    HashMap hashMap2 = new HashMap(7);
                    hashMap2.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                    hashMap2.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, 1));
                    hashMap2.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                    hashMap2.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, 1));
                    hashMap2.put("unitPrice", new TableInfo.Column("unitPrice", "REAL", true, 0, null, 1));
                    hashMap2.put("isChecked", new TableInfo.Column("isChecked", "INTEGER", true, 0, null, 1));
                    hashMap2.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, 1));
                    HashSet hashSet3 = new HashSet(1);
                    // The argument order is referenced table, onDelete, onUpdate, then the local
                    // and referenced columns. It must stay CASCADE / NO ACTION to match the DDL.
                    hashSet3.add(new TableInfo.ForeignKey("shopping_sessions", "CASCADE", "NO ACTION", Arrays.asList("sessionId"), Arrays.asList("id")));
                    HashSet hashSet4 = new HashSet(1);
                    hashSet4.add(new TableInfo.Index("index_shopping_items_sessionId", false, Arrays.asList("sessionId"), Arrays.asList("ASC")));
                    TableInfo tableInfo2 = new TableInfo("shopping_items", hashMap2, hashSet3, hashSet4);
                    TableInfo tableInfoRead2 = TableInfo.read(supportSQLiteDatabase, "shopping_items");
                    if (tableInfo2.equals(tableInfoRead2)) {
                        HashMap hashMap3 = new HashMap(3);
                        hashMap3.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
                        hashMap3.put("lastUsedTimestamp", new TableInfo.Column("lastUsedTimestamp", "INTEGER", true, 0, null, 1));
                        hashMap3.put("usageCount", new TableInfo.Column("usageCount", "INTEGER", true, 0, null, 1));
                        HashSet hashSet5 = new HashSet(0);
                        HashSet hashSet6 = new HashSet(0);
                        TableInfo tableInfo3 = new TableInfo("frequent_products", hashMap3, hashSet5, hashSet6);
                        TableInfo tableInfoRead3 = TableInfo.read(supportSQLiteDatabase, "frequent_products");
                        if (tableInfo3.equals(tableInfoRead3)) {
                            HashMap hashMap4 = new HashMap(2);
                            hashMap4.put("rawName", new TableInfo.Column("rawName", "TEXT", true, 1, null, 1));
                            hashMap4.put("canonicalName", new TableInfo.Column("canonicalName", "TEXT", true, 0, null, 1));
                            TableInfo tableInfo4 = new TableInfo("product_aliases", hashMap4, new HashSet(0), new HashSet(0));
                            TableInfo tableInfoRead4 = TableInfo.read(supportSQLiteDatabase, "product_aliases");
                            if (tableInfo4.equals(tableInfoRead4)) {
                                return new RoomOpenHelper.ValidationResult(true, null);
                            }
                            return new RoomOpenHelper.ValidationResult(false, "product_aliases(com.valtara.appmercado.data.local.entity.ProductAlias).\n Expected:\n" + tableInfo4 + "\n Found:\n" + tableInfoRead4);
                        }
                        return new RoomOpenHelper.ValidationResult(false, "frequent_products(com.valtara.appmercado.data.local.entity.FrequentProduct).\n Expected:\n" + tableInfo3 + "\n Found:\n" + tableInfoRead3);
                    }
                    return new RoomOpenHelper.ValidationResult(false, "shopping_items(com.valtara.appmercado.data.local.entity.ShoppingItem).\n Expected:\n" + tableInfo2 + "\n Found:\n" + tableInfoRead2);
                }
                return new RoomOpenHelper.ValidationResult(false, "shopping_sessions(com.valtara.appmercado.data.local.entity.ShoppingSession).\n Expected:\n" + tableInfo + "\n Found:\n" + tableInfoRead);
            }
        }, "6040d8b8978b4f8bcf92c55e3b39d919", "dbf8ff6d1357992ced86b29826f11cfa");
        // A null configuration name gives an in-memory database. A non-null name opens or creates
        // that file.
        SupportSQLiteOpenHelper.Configuration.Builder builderBuilder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builderBuilder.name(databaseConfiguration.name);
        builderBuilder.callback(roomOpenHelper);
        return databaseConfiguration.sqliteOpenHelperFactory.create(builderBuilder.build());
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Observers are only notified for tables listed here. The empty maps mean there are no
        // shadow tables and no views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "shopping_sessions", "shopping_items", "frequent_products", "product_aliases");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Clearing all tables can block for a long time, so a call from the main thread throws
        // instead.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Foreign-key checks wait until commit, so deleting sessions before their items cannot
            // fail partway through the transaction.
            writableDatabase.execSQL("PRAGMA defer_foreign_keys = TRUE");
            writableDatabase.execSQL("DELETE FROM `shopping_sessions`");
            writableDatabase.execSQL("DELETE FROM `shopping_items`");
            writableDatabase.execSQL("DELETE FROM `frequent_products`");
            writableDatabase.execSQL("DELETE FROM `product_aliases`");
            super.setTransactionSuccessful();
        } finally {
            // The checkpoint and VACUUM run even if a DELETE threw, because they sit in finally.
            super.endTransaction();
            // A FULL checkpoint moves WAL pages into the main file first, so VACUUM can shrink it.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside a transaction, so it is skipped when this call is nested in an
            // outer one.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO's required type converters are keyed by its interface class.
        HashMap map = new HashMap();
        map.put(ShoppingDao.class, ShoppingDao_Impl.getRequiredConverters());
        map.put(FrequentProductDao.class, FrequentProductDao_Impl.getRequiredConverters());
        map.put(ProductAliasDao.class, ProductAliasDao_Impl.getRequiredConverters());
        return map;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return new ArrayList();
    }

    @Override // com.valtara.appmercado.data.local.AppDatabase
    public ShoppingDao shoppingDao() {
        // Double-checked locking gives one DAO per database. The unsynchronized fast path is only
        // correct because the field is volatile.
        ShoppingDao shoppingDao;
        if (this._shoppingDao != null) {
            return this._shoppingDao;
        }
        synchronized (this) {
            if (this._shoppingDao == null) {
                this._shoppingDao = new ShoppingDao_Impl(this);
            }
            shoppingDao = this._shoppingDao;
        }
        return shoppingDao;
    }

    @Override // com.valtara.appmercado.data.local.AppDatabase
    public FrequentProductDao frequentProductDao() {
        FrequentProductDao frequentProductDao;
        if (this._frequentProductDao != null) {
            return this._frequentProductDao;
        }
        synchronized (this) {
            if (this._frequentProductDao == null) {
                this._frequentProductDao = new FrequentProductDao_Impl(this);
            }
            frequentProductDao = this._frequentProductDao;
        }
        return frequentProductDao;
    }

    @Override // com.valtara.appmercado.data.local.AppDatabase
    public ProductAliasDao productAliasDao() {
        ProductAliasDao productAliasDao;
        if (this._productAliasDao != null) {
            return this._productAliasDao;
        }
        synchronized (this) {
            if (this._productAliasDao == null) {
                this._productAliasDao = new ProductAliasDao_Impl(this);
            }
            productAliasDao = this._productAliasDao;
        }
        return productAliasDao;
    }
}
