package com.valtara.appmercado.ui.screens

import androidx.compose.runtime.MutableState

private fun readExpandedState(expanded: MutableState<Boolean>): Boolean {
    return expanded.value
}

private fun writeExpandedState(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Retorna um emoji representativo para o produto com base no seu nome ou categoria.
 * Prioridade: palavras-chave no nome do produto > categoria do banco > emoji genérico.
 */
fun getProductEmoji(name: String, category: String? = null): String {
    // The string is uppercased before accents are replaced, so lowercase accented letters are
    // normalised as well. This lets the keywords below be written without accents.
    val n = name.uppercase()
        .replace("Á", "A").replace("Ã", "A").replace("Â", "A")
        .replace("É", "E").replace("Ê", "E")
        .replace("Í", "I")
        .replace("Ó", "O").replace("Õ", "O").replace("Ô", "O")
        .replace("Ú", "U")
        .replace("Ç", "C")

    // ── Laticínios & Frios ────────────────────────────────────────────────────
    if (n.contains("AZEIT") || n.contains("AZT") || n.contains("OLEO") || n.contains("OLIVA")) return "🫒"
    if (n.contains("MUSS") || n.contains("QUEIJ") || n.contains("PARMES") || n.contains("PRATO") || n.contains("PROVOL")) return "🧀"
    if (n.contains("LEIT") || n.contains("LTE") || n.contains("IOG") || n.contains("YOG") || n.contains("REQUEIJ") || n.contains("MANTEIG") || n.contains("MARGAR")) return "🥛"
    if (n.contains("CHOC") || n.contains("DREAMS") || n.contains("CACAU") || n.contains("BOMBOM") || n.contains("TABLET") || n.contains("BARRA")) return "🍫"
    if (n.contains("BISC") || n.contains("BOLACH") || n.contains("COOKIE") || n.contains("WAFER")) return "🍪"
    if (n.contains("SORVET") || n.contains("PICOLE")) return "🍦"
    if (n.contains("BALA") || n.contains("DOCE") || n.contains("PUDIM")) return "🍬"

    // ── Mercearia ─────────────────────────────────────────────────────────────
    if (n.contains("ARR") || n.contains("ARROZ")) return "🌾"
    if (n.contains("FEIJ") || n.contains("LENTILH") || n.contains("GRAO")) return "🫘"
    if (n.contains("MILH") || n.contains("PIPOC") || n.contains("CANJIC")) return "🌽"
    if (n.contains("TRIGO") || n.contains("FARINH") || n.contains("AMIDO") || n.contains("AVEIA")) return "🌾"
    if (n.contains("MACARR") || n.contains("MASSA") || n.contains("ESPAG") || n.contains("MIOJO")) return "🍝"
    if (n.contains("PAO") || n.contains("TORRAD") || n.contains("BAGUET") || n.contains("CROISS") || n.contains("BOLO")) return "🍞"

    // ── Açougue ───────────────────────────────────────────────────────────────
    if (n.contains("CARN") || n.contains("BIFE") || n.contains("PICANH") || n.contains("ALCATR") || n.contains("ACEM") ||
        n.contains("PATINH") || n.contains("COSTEL") || n.contains("MAMINH") || n.contains("COXAO") ||
        n.contains("CONTRA") || n.contains("FILE") || n.contains("MOIDA")) return "🥩"
    // Names with "COXAO" already returned the beef emoji above, so only other "COXA" names get
    // poultry.
    if (n.contains("FRANG") || n.contains("COXA") || n.contains("SOBRECOXA") || n.contains("PEITO") || n.contains("ASA")) return "🍗"
    if (n.contains("PEIX") || n.contains("TILAP") || n.contains("SALMAO") || n.contains("SARD") || n.contains("ATUN") || n.contains("CAMARAO")) return "🐟"
    if (n.contains("LING") || n.contains("CALAB") || n.contains("SALS") || n.contains("BACON") || n.contains("PRESUNT")) return "🥓"
    if (n.contains("OVO") || n.contains("OVOS")) return "🥚"

    // ── Hortifrúti ────────────────────────────────────────────────────────────
    if (n.contains("BANAN")) return "🍌"
    // "MACA" also matches "MACARRAO", which already returned at the pasta check. Because the first
    // match wins, moving checks changes results.
    if (n.contains("MACA")) return "🍎"
    if (n.contains("LARA") || n.contains("TANG")) return "🍊"
    if (n.contains("UVA")) return "🍇"
    if (n.contains("MAMAO") || n.contains("MAMP")) return "🥭"
    if (n.contains("MELA") || n.contains("MELANC")) return "🍉"
    if (n.contains("LIMAO")) return "🍋"
    if (n.contains("TOMAT")) return "🍅"
    if (n.contains("BATAT") || n.contains("BTT")) return "🥔"
    if (n.contains("CEBOL")) return "🧅"
    if (n.contains("ALHO")) return "🧄"
    if (n.contains("CENOUR")) return "🥕"
    if (n.contains("ALFAC") || n.contains("VERDUR") || n.contains("COUVE") || n.contains("SALAD")) return "🥬"

    // ── Bebidas ───────────────────────────────────────────────────────────────
    if (n.contains("CERV") || n.contains("CHOPP") || n.contains("HEINEKEN") || n.contains("AMSTEL") || n.contains("BRAHMA") || n.contains("SKOL")) return "🍺"
    if (n.contains("VINH")) return "🍷"
    if (n.contains("REFR") || n.contains("COCA") || n.contains("PEPSI") || n.contains("GUARAN")) return "🥤"
    if (n.contains("SUCO") || n.contains("NECTAR")) return "🧃"
    if (n.contains("AGUA")) return "💧"
    if (n.contains("CAFE") || n.contains("CAPPUCC")) return "☕"

    // ── Higiene & Limpeza ─────────────────────────────────────────────────────
    if (n.contains("SBT") || n.contains("SAB") || n.contains("SABONETE")) return "🧼"
    if (n.contains("DETERG") || n.contains("LIMP") || n.contains("AMAC") || n.contains("DESINF") || n.contains("ALCOOL") || n.contains("CLORO") || n.contains("AGUA SANIT") || n.contains("LAVA")) return "🧴"
    if (n.contains("PAPEL") || n.contains("HIGIEN")) return "🧻"
    if (n.contains("PASTA") || n.contains("CREME DENT") || n.contains("DENTIF") || n.contains("ESCOVA")) return "🪥"
    if (n.contains("SHAMP") || n.contains("CONDIC")) return "🧴"

    // ── Fallback por categoria do banco ───────────────────────────────────────
    if (category != null && category.contains("Horti", ignoreCase = true)) return "🍎"
    // && binds tighter than ||, so each side carries its own null check.
    if (category != null && category.contains("Açougue", ignoreCase = true) || category != null && category.contains("Carne", ignoreCase = true)) return "🥩"
    if (category != null && category.contains("Padaria", ignoreCase = true)) return "🍞"
    if (category != null && category.contains("Limpeza", ignoreCase = true)) return "🧴"
    if (category != null && category.contains("Bebida", ignoreCase = true)) return "🥤"
    if (category != null && category.contains("Frio", ignoreCase = true) || category != null && category.contains("Laticínio", ignoreCase = true)) return "🧀"

    // Used when no keyword matches and the category is null or unrecognised.
    return "🛍️"
}

fun parseFlexibleDoubleForId(value: String?, productName: String): Double? {
    val normalized = value?.trim()?.replace("R$", "")?.trim() ?: return null
    if (normalized.isBlank()) return null
    // Any string Kotlin already reads as a Double returns here, so "1.234" gives 1.234 and never
    // reaches the thousands-separator handling below.
    try {
        return normalized.toDouble()
    } catch (_: NumberFormatException) {
    }

    if (normalized.contains(",") && normalized.contains(".")) {
        // Whichever separator comes last is the decimal one: "1.234,56" and "1,234.56" both give
        // 1234.56.
        val probablyBrFormat = normalized.lastIndexOf(",") > normalized.lastIndexOf(".")
        val parsed = if (probablyBrFormat) {
            normalized.replace(".", "").replace(",", ".")
        } else {
            normalized.replace(",", "")
        }
        return parsed.toDoubleOrNull()
    }

    if (normalized.contains(",")) {
        // With a comma only, two or three digits after it are read as decimals unless the product
        // name itself contains a comma. For example "1,500" gives 1.5 for a name without a comma
        // and 1500 for one with a comma.
        val noComma = !productName.contains(",")
        val rightLen = normalized.substringAfter(",").length
        return when {
            noComma && (rightLen == 2 || rightLen == 3) -> normalized.replace(",", ".").toDoubleOrNull()
            rightLen == 3 -> normalized.replace(",", "").toDoubleOrNull()
            // A single digit after the comma is always a decimal: "2,5" gives 2.5.
            rightLen == 1 -> normalized.replace(",", ".").toDoubleOrNull()
            else -> normalized.replace(",", ".").toDoubleOrNull()
        }
    }

    if (normalized.contains(".")) {
        val rightLen = normalized.substringAfter(".").length
        return when (rightLen) {
            3 -> normalized.replace(".", "").toDoubleOrNull()
            2, 1 -> normalized.toDoubleOrNull()
            else -> normalized.replace(".", "").toDoubleOrNull()
        }
    }

    return null
}

fun parseFlexibleDoubleForId(value: Int?, productName: String): Double? {
    // An Int's text always parses in the first attempt, so productName has no effect here.
    return parseFlexibleDoubleForId(value?.toString(), productName)
}
