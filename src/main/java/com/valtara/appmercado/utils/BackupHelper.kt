package com.valtara.appmercado.utils

import com.valtara.appmercado.data.local.entity.FrequentProduct
import com.valtara.appmercado.data.local.entity.ProductAlias
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Writes and reads the full backup (AppFullBackup) as JSON. Reading ignores unknown keys and
 * surrounding whitespace, since pasted text also reaches it; malformed JSON throws.
 */
object BackupHelper {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun exportToJson(
        sessions: List<SessionBackup>,
        products: List<FrequentProduct>,
        aliases: List<ProductAlias>,
        customCategoryBackups: List<CustomCategoryBackup>,
        categoryOverrides: Map<String, String>
    ): String = json.encodeToString(
        AppFullBackup(
            sessions = sessions,
            frequentProducts = products,
            productAliases = aliases,
            customCategories = customCategoryBackups,
            categoryOverrides = categoryOverrides
        )
    )

    fun importFromJson(json: String): AppFullBackup =
        this.json.decodeFromString<AppFullBackup>(json.trim())
}
