/*
 * Keeps the app's shopping categories and assigns one to each product name, along with an emoji
 * and a hex color for each category. init loads three stores from SharedPreferences once:
 * per-product overrides, user-created categories, and emoji/color overrides for built-in ones. It
 * puts them into in-memory fields that every other method reads. getCategory resolves a product
 * through its manual override, then a category passed by the caller, then a cache of earlier
 * guesses, and finally the keyword rules in guessCategory. The methods that change data call init
 * first, update memory, write back with apply() and clear the cache; the read methods never call
 * init, so before it runs they see only built-in data.
 */
package com.valtara.appmercado.utils

import android.content.Context
import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object CategoryHelper {

    // Dicionário de cores (Paleta tailwind-like escura/vibrante)
    val PRESET_COLORS = listOf(
        "#EF4444", // Red
        "#F97316", // Orange
        "#F59E0B", // Amber
        "#EAB308", // Yellow
        "#10B981", // Emerald
        "#14B8A6", // Teal
        "#06B6D4", // Cyan
        "#3B82F6", // Blue
        "#6366F1", // Indigo
        "#8B5CF6", // Violet
        "#EC4899", // Pink
        "#F43F5E", // Rose
        "#64748B"  // Slate
    )

    // Dicionário de emojis úteis para o mercado
    val PRESET_EMOJIS = listOf(
        "🐶", "🐱", "💊", "👶", "🍳", "🚗", "🛠️", "👗", "📚", "🎮",
        "🏠", "☕", "🍕", "🍔", "🍺", "🍷", "🪴", "🎁", "🔋", "🥩",
        "🍎", "🧴", "🧼", "🌾", "🍞", "🥤", "🧀", "🧊", "🍫", "🛍️"
    )

    // Categorias Padrão Iniciais e seus emojis/cores
    val DEFAULT_CATEGORY_ITEMS = listOf(
        CustomCategoryItem("Açougue", "🥩", "#EF4444", false),
        CustomCategoryItem("Hortifruti", "🍎", "#10B981", false),
        CustomCategoryItem("Limpeza", "🧴", "#3B82F6", false),
        CustomCategoryItem("Higiene", "🧼", "#8B5CF6", false),
        CustomCategoryItem("Mercearia", "🌾", "#EAB308", false),
        CustomCategoryItem("Padaria", "🍞", "#D97706", false),
        CustomCategoryItem("Bebidas", "🥤", "#06B6D4", false),
        CustomCategoryItem("Laticínios", "🧀", "#F59E0B", false),
        CustomCategoryItem("Congelados", "🧊", "#6366F1", false),
        CustomCategoryItem("Doces & Sobremesas", "🍫", "#EC4899", false),
        CustomCategoryItem("Outros", "🛍️", "#94A3B8", false)
    )

    // Lista de categorias
    val ALL_CATEGORIES get() = getAllCategories()

    /**
     * Null until init runs, and every use goes through ?., so before init product overrides are
     * neither found nor updated in memory. Keys are lowercased, trimmed product names; values are
     * category names exactly as saved.
     */
    private var customOverrides: MutableMap<String, String>? = null
    /**
     * Set at the end of init, after which init returns at once, so preferences changed outside
     * this object are not re-read in the same process.
     */
    private var isInitialized = false
    /**
     * User-created categories in insertion order; the listing methods sort on the way out.
     * addCustomCategory keeps names unique ignoring case, while restoreFromBackup checks only
     * against this list.
     */
    private val customCategories = mutableListOf<CustomCategoryItem>()
    /**
     * Emoji and color overrides keyed by lowercased category name. updateCategory writes here for
     * any name that is not a user-created category, and the emoji and color getters check this map
     * before anything else.
     */
    private val customStyles = mutableMapOf<String, CategoryStyleOverride>()

    // Cache para evitar re-processamento de nomes ao filtrar a lista
    private val categoryCache = ConcurrentHashMap<String, String>()

    /**
     * ignoreUnknownKeys lets stored JSON with fields the serializable classes lack still decode,
     * and isLenient accepts loosely formatted JSON such as unquoted strings.
     */
    private val jsonHelper = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Retorna lista de todas as categorias disponíveis ordenadas: Default (menos Outros) -> Custom (A-Z) -> Outros
     */
    fun getAllCategories(): List<String> {
        // Built-in names in their fixed order, minus "Outros", which is appended last so it always
        // closes the list.
        val defaultNames = DEFAULT_CATEGORY_ITEMS.filter { it.name != "Outros" }.map { it.name }
        // sorted() compares by character code, so case matters and accented capitals sort after
        // every plain letter: custom ["pet", "Casa"] comes out as "Casa", "pet".
        val customNames = customCategories.map { it.name }.sorted()
        val others = listOf("Outros")
        // addCustomCategory and updateCategory use this list for their duplicate-name checks, so
        // built-in names, "Outros" included, are reserved.
        return defaultNames + customNames + others
    }

    fun init(context: Context) {
        if (isInitialized) return
        val appCtx = context.applicationContext

        // 1. Carrega os overrides de produtos individuais
        val overridePrefs = appCtx.getSharedPreferences("product_category_overrides", Context.MODE_PRIVATE)
        val allPrefs = overridePrefs.all
        // Non-string entries are dropped, and keys are lowercased and trimmed to match the key
        // getCategory builds; if two stored keys collapse to the same key, the one iterated last
        // wins.
        customOverrides = allPrefs.mapNotNull { if (it.value is String) it.key.lowercase().trim() to it.value as String else null }.toMap().toMutableMap()

        // 2. Carrega categorias customizadas de usuário
        val catPrefs = appCtx.getSharedPreferences("user_custom_categories_prefs", Context.MODE_PRIVATE)
        val savedCatsJson = catPrefs.getString("custom_categories_list", null)
        // A missing or blank entry leaves the list as it is, which is empty on the first load.
        if (!savedCatsJson.isNullOrBlank()) {
            try {
                val list = jsonHelper.decodeFromString(ListSerializer(CustomCategoryItem.serializer()), savedCatsJson)
                customCategories.clear()
                customCategories.addAll(list)
            } catch (e: Exception) {
                // On a decode failure the list stays unchanged, and because isInitialized is still
                // set below, the stored JSON is not read again; the next
                // saveCustomCategoriesToPrefs replaces it with the in-memory list.
                e.printStackTrace()
            }
        }

        // 3. Carrega estilos (emoji & cor) customizados por categorias padrão
        val savedStylesJson = catPrefs.getString("custom_styles_map", null)
        if (!savedStylesJson.isNullOrBlank()) {
            try {
                // Handled like the category list: a failed decode keeps the current styles and
                // only prints the stack trace.
                val map = jsonHelper.decodeFromString(MapSerializer(String.serializer(), CategoryStyleOverride.serializer()), savedStylesJson)
                customStyles.clear()
                customStyles.putAll(map)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Set even when one of the decodes above failed.
        isInitialized = true
    }

    /**
     * Retorna todos os itens completos de categoria (nome, emoji, cor)
     * Ordem: Default (personalizados/originais, exceto Outros) -> Custom -> Outros
     */
    fun getAllCategoryItems(): List<CustomCategoryItem> {
        // Each built-in item gets any saved style applied, looked up by its lowercased name, which
        // is the key updateCategory writes; "Outros" is patched too before being split out below.
        val defaultItemsPatched = DEFAULT_CATEGORY_ITEMS.map { defaultItem ->
            val override = customStyles[defaultItem.name.lowercase().trim()]
            if (override != null) {
                defaultItem.copy(emoji = override.emoji, colorHex = override.colorHex)
            } else {
                defaultItem
            }
        }
        // toList copies the list before sorting, and sortedBy compares names case-sensitively, as
        // getAllCategories does.
        val customItems = customCategories.toList().sortedBy { it.name }
        // A list of zero or one item, so the concatenation below needs no null handling.
        val othersItem = defaultItemsPatched.filter { it.name == "Outros" }
        val defaultWithoutOthers = defaultItemsPatched.filter { it.name != "Outros" }
        
        return defaultWithoutOthers + customItems + othersItem
    }

    fun getCategoryItem(category: String): CustomCategoryItem {
        val trimmed = category.trim()
        // User-created categories are checked first, so a match returns its own stored emoji and
        // color even when customStyles holds an entry under the same name.
        customCategories.find { it.name.equals(trimmed, ignoreCase = true) }?.let { return it }
        // A built-in match is returned with its saved style applied, the same result
        // getAllCategoryItems gives for it.
        DEFAULT_CATEGORY_ITEMS.find { it.name.equals(trimmed, ignoreCase = true) }?.let { defaultItem ->
            val override = customStyles[defaultItem.name.lowercase().trim()]
            return if (override != null) {
                defaultItem.copy(emoji = override.emoji, colorHex = override.colorHex)
            } else {
                defaultItem
            }
        }
        // A name found in neither list is built from the getters' tables. For example, "Carnes"
        // with no saved style gives emoji 🥩 and color "#EF4444", with isCustom false since the
        // custom lookup above already failed.
        return CustomCategoryItem(
            name = trimmed,
            emoji = getCategoryEmoji(trimmed),
            colorHex = getCategoryColorHex(trimmed),
            isCustom = isCustomCategory(trimmed)
        )
    }

    /**
     * Verifica se a categoria é customizada pelo usuário
     */
    fun isCustomCategory(category: String): Boolean {
        // Only the argument is trimmed here; names added through addCustomCategory are stored
        // already trimmed.
        return customCategories.any { it.name.equals(category.trim(), ignoreCase = true) }
    }

    /**
     * Cria uma nova categoria personalizada
     */
    fun addCustomCategory(context: Context, name: String, emoji: String, colorHex: String): Boolean {
        // init runs first so the duplicate check and the full rewrite below work on the stored
        // data rather than on empty fields.
        init(context)
        val trimmed = name.trim()
        if (trimmed.isBlank()) return false
        
        // Evita duplicatas com nomes padrões/existentes
        if (getAllCategories().any { it.equals(trimmed, ignoreCase = true) }) return false

        // A blank emoji or color falls back to the shopping-bag emoji and "#64748B". The color
        // text is not checked here; getCategoryColor falls back when it cannot be parsed.
        val item = CustomCategoryItem(
            name = trimmed,
            emoji = emoji.trim().ifBlank { "🛍️" },
            colorHex = colorHex.trim().ifBlank { "#64748B" },
            isCustom = true
        )
        customCategories.add(item)
        // The whole list is written, not just the new item.
        saveCustomCategoriesToPrefs(context)
        categoryCache.clear()
        return true
    }

    /**
     * Edita uma categoria padrão ou personalizada
     */
    fun updateCategory(context: Context, oldName: String, newName: String, emoji: String, colorHex: String): Boolean {
        // init first so customOverrides is non-null for the rename loop below; otherwise its ?.
        // calls would skip every product.
        init(context)
        val oldTrimmed = oldName.trim()
        // A blank newName keeps the current name, and a blank emoji or color keeps what the
        // getters resolve for the old name before any change. For example, updateCategory(ctx,
        // "Padaria", "", "", "#000000") keeps 🍞, or its saved style, and stores only the new
        // color.
        val newTrimmed = newName.trim().ifBlank { oldTrimmed }
        val emojiTrimmed = emoji.trim().ifBlank { getCategoryEmoji(oldTrimmed) }
        val colorTrimmed = colorHex.trim().ifBlank { getCategoryColorHex(oldTrimmed) }

        // Only user-created categories can be renamed; for any other name the index is -1 and the
        // style branch below runs.
        val index = customCategories.indexOfFirst { it.name.equals(oldTrimmed, ignoreCase = true) }
        // As when adding, a new name that another category already has is refused.
        if (index >= 0 && !oldTrimmed.equals(newTrimmed, ignoreCase = true) &&
            getAllCategories().any { it.equals(newTrimmed, ignoreCase = true) }) return false
        if (index >= 0) {
            // Atualiza categoria customizada
            customCategories[index] = customCategories[index].copy(
                name = newTrimmed,
                emoji = emojiTrimmed,
                colorHex = colorTrimmed
            )
            saveCustomCategoriesToPrefs(context)
            
            // Se mudou o nome, requere atualização em massa dos produtos
            if (!oldTrimmed.equals(newTrimmed, ignoreCase = true)) {
                val overridePrefs = context.getSharedPreferences("product_category_overrides", Context.MODE_PRIVATE)
                val editor = overridePrefs.edit()
                // Only overrides whose value equals the old name, ignoring case, are moved to the
                // new name, both in memory and in preferences. Replacing the value of a key
                // already present is not a structural change, so the LinkedHashMap built in init
                // allows it while forEach iterates.
                customOverrides?.forEach { (key, value) ->
                    if (value.equals(oldTrimmed, ignoreCase = true)) {
                        customOverrides?.put(key, newTrimmed)
                        editor.putString(key, newTrimmed)
                    }
                }
                // One apply() commits every rewritten key together.
                editor.apply()
            }
        } else {
            // Categoria Padrão: salva customizações em estilos visuais
            val key = oldTrimmed.lowercase()
            // For a built-in or unknown name, newName is ignored and only the style is stored,
            // under the lowercased name. An unknown name therefore also gets an entry that the
            // emoji and color getters return from then on.
            customStyles[key] = CategoryStyleOverride(emojiTrimmed, colorTrimmed)
            saveCustomStylesToPrefs(context)
        }
        categoryCache.clear()
        // False is returned only when a custom category would be renamed onto a name already in
        // use.
        return true
    }

    /**
     * Deleta uma categoria personalizada
     */
    fun deleteCustomCategory(context: Context, name: String): Boolean {
        init(context)
        val trimmed = name.trim()
        // Matching ignores case and removes every entry with that name. When nothing matched,
        // nothing is saved or cleared and false is returned.
        val removed = customCategories.removeAll { it.name.equals(trimmed, ignoreCase = true) }
        if (removed) {
            // Remove tb dos estilos
            customStyles.remove(trimmed.lowercase())
            // Both stores are rewritten because a style may also have been saved under the deleted
            // name.
            saveCustomCategoriesToPrefs(context)
            saveCustomStylesToPrefs(context)
            
            // Limpa overrides que referenciavam a categoria excluída
            val overridePrefs = context.getSharedPreferences("product_category_overrides", Context.MODE_PRIVATE)
            val editor = overridePrefs.edit()
            // Keys are gathered first and removed after the loop, since removing from the map
            // while forEach walks it would throw ConcurrentModificationException. Products that
            // pointed at the deleted category fall back to an explicit category or a fresh guess.
            val keysToRemove = mutableListOf<String>()
            customOverrides?.forEach { (key, value) ->
                if (value.equals(trimmed, ignoreCase = true)) {
                    keysToRemove.add(key)
                    editor.remove(key)
                }
            }
            keysToRemove.forEach { customOverrides?.remove(it) }
            editor.apply()
            categoryCache.clear()
        }
        return removed
    }

    private fun saveCustomCategoriesToPrefs(context: Context) {
        // apply() writes in the background, but the in-memory list is already current, so reads
        // right after the call see the change.
        context.getSharedPreferences("user_custom_categories_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("custom_categories_list", jsonHelper.encodeToString(ListSerializer(CustomCategoryItem.serializer()), customCategories))
            .apply()
    }

    private fun saveCustomStylesToPrefs(context: Context) {
        // Same as above for the style map, which is also serialized whole on every call.
        context.getSharedPreferences("user_custom_categories_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("custom_styles_map", jsonHelper.encodeToString(MapSerializer(String.serializer(), CategoryStyleOverride.serializer()), customStyles))
            .apply()
    }

    /**
     * Salva ou substitui a categoria escolhida pelo usuário para um produto.
     */
    fun setCustomCategory(context: Context, productName: String, category: String) {
        init(context)
        // Same key form as in init and getCategory, so "  Arroz Tio " and "arroz tio" share one
        // override.
        val key = productName.lowercase().trim()
        // The category is stored as given: it is not trimmed or checked against the existing
        // categories.
        context.getSharedPreferences("product_category_overrides", Context.MODE_PRIVATE)
            .edit()
            .putString(key, category)
            .apply()
        customOverrides?.put(key, category)
        // Only this product's cached guess is dropped; the override now wins in getCategory ahead
        // of the cache anyway.
        categoryCache.remove(key)
    }

    /**
     * Obtém a categoria do produto, priorizando: customiza manual -> categoria explícita vinda do banco -> cache -> adivinhação.
     */
    fun getCategory(productName: String, explicitCategory: String? = null): String {
        // There is no init call here, so before init manual overrides are not consulted. For
        // example, getCategory("Cerveja Skol") with no override and no explicit category guesses
        // "Bebidas" and caches it under "cerveja skol"; a second call then returns it without
        // scanning the rules.
        val key = productName.lowercase().trim()
        
        // 1. Categoria salva manualmente pelo usuário possui prioridade máxima
        customOverrides?.get(key)?.let { return it }

        // 2. Resolve Categoria de banco de dados caso seja válida
        if (!explicitCategory.isNullOrBlank() && !explicitCategory.equals("Outros", ignoreCase = true)) {
            // An explicit category wins only when it is non-blank and not "Outros" in any case, so
            // a generic stored value still gets a keyword guess. The explicit value is returned
            // untrimmed and never cached; only guesses go into the cache, "Outros" included, one
            // entry per lowercased trimmed name.
            return explicitCategory
        }
        
        // 3. Cache em memória para entradas de re-processamento
        return categoryCache[key] ?: guessCategory(productName).also { categoryCache[key] = it }
    }

    /**
     * Adivinha a categoria baseado em CONVENÇÃO e palavras-chave otimizadas com pré-compilação (Regex).
     */
    fun guessCategory(productName: String): String {
        val key = productName.lowercase().trim()
        // The override is checked again because guessCategory is public and can be called without
        // going through getCategory.
        customOverrides?.get(key)?.let { return it }

        // Names and keywords both pass through fastNormalize, so "Pão" and "pao" hit the same
        // rule.
        val normalized = fastNormalize(productName)
        
        // Rules are visited category by category in the order fixed in precompiledRules, and
        // within a category in keyword order; the first rule that matches and is not skipped wins.
        for (rule in precompiledRules) {
            // Palavras curtas só casam como palavra isolada
            if (rule.isShort) {
                // The regex needs the start, the end or a non-alphanumeric character on both sides
                // of the key, so a key this short does not match inside a longer word.
                if (rule.regex?.containsMatchIn(normalized) == true) {
                    return rule.category
                }
                continue
            }
            // Longer keys are a plain substring test, so a three-letter key also matches inside a
            // longer word, and the rule order above decides which category wins. A key that sits
            // inside a longer keyword the name holds ("veja" in "cerveja", "maca" in "macarrao")
            // gives way to that keyword's rule.
            if (normalized.contains(rule.cleanKey)) {
                // Trace for "Pão de Queijo", normalized to "pao de queijo": the Laticínios key
                // "queijo" matches first. It is skipped because the longer key "pao de queijo"
                // contains it and the name holds that key. The scan then reaches Congelados, whose
                // rule returns "Congelados".
                if (precompiledRules.any { it.cleanKey.length > rule.cleanKey.length && it.cleanKey.contains(rule.cleanKey) && normalized.contains(it.cleanKey) }) continue
                return rule.category
            }
        }
        // Also the result for an empty or blank name, since no rule matches it.
        return "Outros"
    }

    /**
     * Normaliza o texto caractere a caractere: minúsculas e sem acentos.
     */
    private fun fastNormalize(text: String): String {
        // The result keeps the input's length. Each character is lowercased first, so "Á" also
        // becomes "a", and characters outside the listed accents, such as "ñ", pass through
        // unchanged.
        val sb = StringBuilder(text.length)
        for (i in 0 until text.length) {
            val c = Character.toLowerCase(text[i])
            when (c) {
                'á', 'à', 'ã', 'â', 'ä' -> sb.append('a')
                'é', 'è', 'ê', 'ë' -> sb.append('e')
                'í', 'ì', 'î', 'ï' -> sb.append('i')
                'ó', 'ò', 'õ', 'ô', 'ö' -> sb.append('o')
                'ú', 'ù', 'û', 'ü' -> sb.append('u')
                'ç' -> sb.append('c')
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * Retorna o emoji correspondente à categoria.
     */
    fun getCategoryEmoji(category: String): String {
        val trimmed = category.trim()
        // The key is only lowercased, so accents are kept; this is why the table lists both
        // "açougue" and "acougue".
        val key = trimmed.lowercase()
        
        // 1. Verifica se tem um estilo customizado definido para essa categoria padrão
        customStyles[key]?.let { return it.emoji }
        
        // 2. Verifica se é uma custom category criada pelo usuário
        customCategories.find { it.name.equals(trimmed, ignoreCase = true) }?.let { return it.emoji }

        // The fallback table also accepts a few aliases ("carnes", "frutas", "legumes", "doces");
        // any other name, "Outros" included, gets the shopping bag.
        return when (key) {
            "açougue", "acougue", "carnes" -> "🥩"
            "hortifruti", "frutas", "legumes" -> "🍎"
            "limpeza" -> "🧴"
            "higiene" -> "🧼"
            "mercearia" -> "🌾"
            "padaria" -> "🍞"
            "bebidas" -> "🥤"
            "laticínios", "laticinios" -> "🧀"
            "congelados" -> "🧊"
            "doces & sobremesas", "doces" -> "🍫"
            else -> "🛍️"
        }
    }

    /**
     * Retorna a cor de fundo (hex format) customizada por categoria visualmente harmonizada.
     */
    fun getCategoryColorHex(category: String): String {
        val trimmed = category.trim()
        val key = trimmed.lowercase()
        
        // 1. Verifica se tem estilo customizado padrão
        customStyles[key]?.let { return it.colorHex }
        
        // 2. Verifica categorias customizadas
        customCategories.find { it.name.equals(trimmed, ignoreCase = true) }?.let { return it.colorHex }

        // Mirrors the emoji table. Unknown names get the "Outros" slate "#94A3B8", which differs
        // from the "#64748B" default that addCustomCategory gives new categories.
        return when (key) {
            "açougue", "acougue", "carnes" -> "#EF4444" // Red
            "hortifruti", "frutas", "legumes" -> "#10B981" // Emerald
            "limpeza" -> "#3B82F6" // Blue
            "higiene" -> "#8B5CF6" // Violet
            "mercearia" -> "#EAB308" // Yellow
            "padaria" -> "#D97706" // Amber
            "bebidas" -> "#06B6D4" // Cyan
            "laticínios", "laticinios" -> "#F59E0B" // Amber alt
            "congelados" -> "#6366F1" // Indigo
            "doces & sobremesas", "doces" -> "#EC4899" // Pink
            else -> "#94A3B8" // Slate as Outros default
        }
    }

    fun getCategoryColor(category: String): Color {
        val hex = getCategoryColorHex(category)
        return try {
            // parseColor throws IllegalArgumentException for text it cannot read, for example
            // "#12", and that case is caught below.
            Color(android.graphics.Color.parseColor(hex))
        } catch (e: Exception) {
            // The same slate as the "Outros" fallback, fully opaque.
            Color(0xFF94A3B8)
        }
    }

    /**
     * Retorna todas as categorias customizadas para backup.
     */
    fun getCustomCategoryBackups(): List<CustomCategoryBackup> {
        // Each item is copied field by field into the backup type, so later changes to the list do
        // not alter the returned list.
        return customCategories.map {
            CustomCategoryBackup(it.name, it.emoji, it.colorHex, it.isCustom)
        }
    }

    /**
     * Retorna todos os overrides de produto para backup.
     */
    fun getAllOverrides(): Map<String, String> {
        // A snapshot copy; before init it is empty.
        return customOverrides?.toMap() ?: emptyMap()
    }

    /**
     * Restaura as categorias e associações no CategoryHelper a partir de um backup.
     */
    fun restoreFromBackup(context: Context, backupCategories: List<CustomCategoryBackup>, overrides: Map<String, String>) {
        init(context)
        
        // 1. Restaura categorias (Custom)
        if (backupCategories.isNotEmpty()) {
            // This is a merge, not a replacement: a backup name already present, ignoring case, is
            // skipped and the existing item is kept. Because each added item joins the list, the
            // first of two same-named backup entries wins. Backup names are not trimmed or checked
            // against built-in names.
            backupCategories.forEach { backup ->
                if (customCategories.none { it.name.equals(backup.name, ignoreCase = true) }) {
                    customCategories.add(
                        CustomCategoryItem(
                            name = backup.name,
                            emoji = backup.emoji,
                            colorHex = backup.colorHex,
                            isCustom = backup.isCustom
                        )
                    )
                }
            }
            // Saved only when the backup holds categories; styles are not part of the backup.
            saveCustomCategoriesToPrefs(context)
        }
        
        // 2. Restaura associações manuais
        if (overrides.isNotEmpty()) {
            val prefs = context.getSharedPreferences("product_category_overrides", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Keys are normalized as in setCustomCategory. Backup values overwrite existing
            // overrides for the same product, and products absent from the backup keep theirs.
            overrides.forEach { (prodName, cat) ->
                val key = prodName.lowercase().trim()
                customOverrides?.put(key, cat)
                editor.putString(key, cat)
            }
            editor.apply()
        }
        
        categoryCache.clear()
    }

    /**
     * Regra pré-compilada de palavra-chave para uma categoria.
     */
    data class PrecompiledRule(
        val category: String,
        val cleanKey: String,
        val isShort: Boolean,
        val regex: Regex?
    )

    /**
     * Precompilar as regras para otimizar performance do sistema (uma vez, usando delegate).
     */
    private val precompiledRules: List<PrecompiledRule> by lazy {
        /**
         * lazy defers building until the first guessCategory call; rawCategories is declared below
         * this property, so an eager initializer would read it before it is assigned. Categories
         * are ranked by their longest normalized keyword, longest first, and the stable sort keeps
         * listed order on ties. The result is Higiene and Laticínios (16), Açougue (15), Limpeza
         * (14), Congelados (13), Bebidas (12), Hortifruti, Padaria and Doces & Sobremesas (9), and
         * Mercearia (8).
         */
        rawCategories
            .map { (category, keywords) -> 
                category to keywords.map { keyword -> fastNormalize(keyword) } 
            }
            .sortedByDescending { (_, keywords) -> keywords.maxOfOrNull { it.length } ?: 0 }
            .flatMap { (category, keywords) ->
                keywords.map { cleanKey ->
                    PrecompiledRule(
                        category = category,
                        cleanKey = cleanKey,
                        isShort = cleanKey.length <= 2,
                        regex = if (cleanKey.length <= 2) {
                            ("(?:^|\\s|[^a-z0-9])${cleanKey}(?:\$|\\s|[^a-z0-9])").toRegex()
                        } else {
                            // Keys longer than two characters carry no regex and are checked with
                            // the plain substring test in guessCategory.
                            null
                        }
                    )
                }
            }
    }

    /**
     * Lista plana de todas as palavras-chave indexadas para auto-categorização inteligente e adivinhação rápida.
     */
    private val rawCategories = listOf(
        "Higiene" to listOf(
            "sabonete", "sbt",
            "shampoo", "shamp",
            "condicionador", "condic",
            "desodorante", "desod", "antitranspirante",
            "creme dental", "pasta de dente", "dentif", "escova", "fio dental", "enxaguante",
            "colgate", "sorriso", "sensodyne", "oral-b",
            "papel higienico", "papel higiênico", "pap hig",
            "fralda", "absorvente", "lenco umedecido", "lenço umedecido",
            "algodao", "algodão", "cotonete",
            "gillette", "prestobarba", "lamina", "barbeador", "creme barbear"
        ),
        "Limpeza" to listOf(
            "detergente", "deterg",
            "sabao", "sabão", "sab po", "sab.po", "sab liq", "sab.liq", "sab barra",
            "amaciante", "amac",
            "agua sanitaria", "água sanitária", "ag sanit", "sanitaria", "sanitária",
            "desinfetante", "desinf", "cloro", "clor", "alvejante", "alvej", "multiuso",
            "veja", "tixan", "omo", "ype", "ypê", "brilhante", "ariel", "downy",
            "comfort", "vanish", "ajax", "cif", "pinho", "lysoform",
            "esponja", "bombril", "assolan", "la de aco", "lã de aço", "palha de aco",
            "vassoura", "rodo", "flanela", "pano", "perfex", "mop",
            "saco lixo", "saco p/ lixo", "saco de lixo", "sacola",
            "lustra", "lustra-moveis",
            "inseticida", "sbp", "raid", "baygon",
            "odorizador", "glade", "bom ar", "aromatizador",
            "sapolio", "saponaceo", "lava louca", "lava louça", "lava loucas", "lava louças",
            "lava roupa", "lava roupas", "lavaroupas",
            "pastilha sanit"
        ),
        "Açougue" to listOf(
            "carne", "frango", "bife", "picanha", "alcatra", "coxao", "cox\u00e3o",
            "linguica", "lingui\u00e7a", "salsicha", "peixe", "suino", "su\u00edno", "bacon",
            "costela", "acem", "ac\u00e9m", "maminha", "patinho", "contra file", "contra-file", "contrafil\u00e9",
            "file mignon", "fil\u00e9 mignon", "file", "fil\u00e9", "moida", "mo\u00edda", "tilapia", "til\u00e1pia",
            "salmao", "salm\u00e3o", "camarao", "camar\u00e3o", "sobrecoxa", "peito frango", "peito de frango",
            "coxa frango", "asa frango", "costelinha", "lombo", "pernil", "cupim", "paleta", "musculo", "m\u00fasculo",
            "figado", "f\u00edgado"
        ),
        "Hortifruti" to listOf(
            "banana", "maca", "ma\u00e7\u00e3", "laranja", "limao", "lim\u00e3o", "tomate", "cebola", "alho",
            "batata", "cenoura", "alface", "couve", "uva", "mamao", "mam\u00e3o", "melancia", "manga",
            "melao", "mel\u00e3o", "abacaxi", "abacate", "morango", "repolho", "brocolis", "br\u00f3colis",
            "chuchu", "pepino", "pimentao", "piment\u00e3o", "btt", "mamp", "horti",
            "verdura", "legume", "mandioca", "aipim", "maracuja", "maracuj\u00e1",
            "pera", "p\u00eara", "kiwi", "goiaba", "tangerina", "mexerica", "rucula", "r\u00facula", "espinafre"
        ),
        "Laticínios" to listOf(
            "leite", "lte", "queijo", "manteiga", "requeijao", "requeij\u00e3o", "iogurte",
            "margarina", "creme de leite", "leite condensado", "mussarela", "mozzarella",
            "parmesao", "parmes\u00e3o", "prato", "provolone", "ricota", "coalho",
            "danone", "iog", "yogurt", "nata"
        ),
        "Padaria" to listOf(
            "pao", "p\u00e3o", "bolo", "croissant", "baguete", "broa", "brioche",
            "sonho", "rosca", "panetone", "torrada"
        ),
        "Bebidas" to listOf(
            "refrigerante", "cerveja", "suco", "agua", "\u00e1gua", "vinho", "vodka",
            "energetico", "energ\u00e9tico", "chopp", "coca", "pepsi", "guarana", "guaran\u00e1",
            "nectar", "n\u00e9ctar", "heineken", "amstel", "brahma", "skol",
            "whisky", "gin", "licor", "campari", "cha", "ch\u00e1", "gatorade"
        ),
        "Doces & Sobremesas" to listOf(
            "chocolate", "choc", "bombom", "barra", "bala", "chiclete", "gelatina",
            "pudim", "sorvete", "picole", "picol\u00e9", "wafer", "cookie", "cacau"
        ),
        "Congelados" to listOf(
            "pizza", "lasanha", "nuggets", "pao de queijo", "p\u00e3o de queijo",
            "hamburguer", "hamb\u00farguer", "batata frita"
        ),
        "Mercearia" to listOf(
            "arroz", "feijao", "feij\u00e3o", "macarrao", "macarr\u00e3o", "oleo", "\u00f3leo", "azeite",
            "sal", "acucar", "a\u00e7\u00facar", "cafe", "caf\u00e9", "farinha", "molho",
            "trigo", "amido", "milho", "ervilha", "extrato", "maionese",
            "ketchup", "mostarda", "vinagre", "biscoito", "bolacha",
            "massas", "espag", "miojo", "aveia", "cereal",
            "azeitona", "palmito", "sardinha", "atum", "fermento"
        )
    )
}
