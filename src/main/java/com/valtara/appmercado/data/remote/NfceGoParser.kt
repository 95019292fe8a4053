package com.valtara.appmercado.data.remote

import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.utils.CategoryHelper
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

/**
 * Turns an NFC-e receipt, given as HTML page text or as XML, into an NfceExtractionResult. Both
 * paths uppercase names with the pt-BR locale, so casing does not depend on the device locale.
 * Both return items already checked, with sessionId 0.
 */
class NfceGoParser {

    companion object {
        /**
         * Attempts to extract a 44-digit access key from a URL, raw text, or XML chunk.
         */
        fun extractAccessKey(input: String): String? {
            // Try extracting from specific URL patterns
            if (input.contains("p=")) {
                // A QR "p=" value carries the key followed by more fields, separated by '|' (or
                // its URL-encoded form "%7C") or by '&'. Only the first field is used, and it must
                // hold exactly 44 digits.
                val pValue = input.substringAfter("p=").substringBefore("|").substringBefore("%7C").substringBefore("&")
                val cleanP = pValue.replace(Regex("[^0-9]"), "")
                if (cleanP.length == 44) return cleanP
            }
            if (input.contains("chNFe=")) {
                val chValue = input.substringAfter("chNFe=").substringBefore("&")
                val cleanCh = chValue.replace(Regex("[^0-9]"), "")
                if (cleanCh.length == 44) return cleanCh
            }
            
            // Try stripping all non-digits (useful for plain access keys or any numeric formatting)
            val digitsOnly = input.replace(Regex("[^0-9]"), "")
            // This joins digits from the whole input, so a key split across spaces, dots or line
            // breaks still comes out whole. Per-line matching is only tried when this total is not
            // exactly 44.
            if (digitsOnly.length == 44) return digitsOnly
            
            // Try the digits of each line on its own
            val lines = input.lines()
            for (line in lines) {
                 val lineDigits = line.replace(Regex("[^0-9]"), "")
                 if (lineDigits.length == 44) return lineDigits
            }
            
            // Fallback: search for any subsequence of 44 digits starting with a valid state UF code
            if (digitsOnly.length > 44) {
                // Pass 1: Look for a sub-string of length 44 starting with UF code 52,
                // which ALSO matches the modelo (65) at index 20-22
                for (i in 0..(digitsOnly.length - 44)) {
                    val substring = digitsOnly.substring(i, i + 44)
                    // Offsets 20-22 of the key are its digits 21-22, the model field. Pass 1 scans
                    // every window before Pass 2 starts. So a later window starting with 52 and
                    // model 65 beats an earlier window that only passes the looser checks.
                    if (substring.startsWith("52") && substring.substring(20, 22) == "65") {
                        return substring
                    }
                }
                
                // Pass 2: Look for starting valid UF code, length 44, matching 65 or 55 at 20-22
                val validUfs = setOf("11", "12", "13", "14", "15", "16", "17", "21", "22", "23", "24", "25", "26", "27", "28", "29", "31", "32", "33", "35", "41", "42", "43", "50", "51", "52", "53")
                for (i in 0..(digitsOnly.length - 44)) {
                    val substring = digitsOnly.substring(i, i + 44)
                    val uf = substring.take(2)
                    val modelo = substring.substring(20, 22)
                    if (validUfs.contains(uf) && (modelo == "65" || modelo == "55")) {
                        return substring
                    }
                }
                
                // Pass 3: Return any valid chunk starting with UF code
                for (i in 0..(digitsOnly.length - 44)) {
                    val substring = digitsOnly.substring(i, i + 44)
                    if (validUfs.contains(substring.take(2))) {
                        return substring
                    }
                }
            }
            
            // Reached when there are fewer than 44 digits, or when no window starts with a listed
            // state code.
            return null
        }
    }

    /**
     * Fetches the NFC-e page at the URL (a receipt's QR code) on Dispatchers.IO and parses it; an
     * HTTP error status or a failed connection throws.
     */
    suspend fun parseFromUrl(urlOrKey: String): NfceExtractionResult = withContext(Dispatchers.IO) {
        parseFromHtml(Jsoup.connect(urlOrKey).get().outerHtml())
    }

    fun parseFromHtml(htmlContent: String): NfceExtractionResult {
        val document = Jsoup.parse(htmlContent)
        
        // 1. Locate table rows containing items
        // Item rows are <tr> with id starting with "Item", containing span.txtTit, or with a "linha" class
        val rows = document.select("tr[id^=\"Item\"], tr:has(span.txtTit), tr:has(.txtTit), tr[class*=\"linha\"]")
        // Selector sets are tried from most to least specific. A looser set is used only when the
        // previous one matched no rows at all.
        val itemRows = if (rows.isEmpty()) {
            document.select("#tabResult tr, table tr:has(span.txtTit)")
        } else {
            rows
        }.let { 
            if (it.isEmpty()) {
                // Secondary fallback: search any tr that has a span whose class contains "Tit"
                document.select("tr:has(span[class*=\"Tit\"])")
            } else {
                it
            }
        }
        
        val extractedItems = mutableListOf<ShoppingItem>()
        
        // 2. Extract Merchant Name (Emitente)
        var merchantName = document.select("#u20").text()
            .takeIf { it.isNotBlank() } ?: document.select(".txtTopo").first()?.text()
            .takeIf { !it.isNullOrBlank() } ?: document.select(".head, .titulo, .header, #topo, div.txtCenter h4, div.txtCenter h5").first()?.text()
            .takeIf { !it.isNullOrBlank() } ?: document.select("div.txtCenter, div[class*=\"estabelecimento\"]").first()?.text()
            .takeIf { !it.isNullOrBlank() } ?: "ESTABELECIMENTO DESCONHECIDO"
            
        merchantName = merchantName.trim().uppercase(Locale("pt", "BR"))

        // 3. Extract Date/Time
        // Searching body text for date pattern: "DD/MM/YYYY HH:MM:SS" or similar
        val fullText = document.body().text()
        val dateRegex = Regex("(\\d{2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2}:\\d{2})")
        val matchDate = dateRegex.find(fullText)
        
        // Alternative date regex if HH:MM:SS is not present
        val simpleDateRegex = Regex("(\\d{2}/\\d{2}/\\d{4}\\s+\\d{2}:\\d{2})")
        val matchSimpleDate = simpleDateRegex.find(fullText)
        
        val minimalDateRegex = Regex("(\\d{2}/\\d{2}/\\d{4})")
        val matchMinimalDate = minimalDateRegex.find(fullText)
        
        // The most specific pattern is tried first, and each takes the first match in the body
        // text. SimpleDateFormat is lenient by default, so an out-of-range day rolls over instead
        // of failing. The result uses the device's default time zone.
        val dateTimestamp = when {
            matchDate != null -> {
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                sdf.parse(matchDate.groupValues[1])?.time ?: System.currentTimeMillis()
            }
            matchSimpleDate != null -> {
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                sdf.parse(matchSimpleDate.groupValues[1])?.time ?: System.currentTimeMillis()
            }
            matchMinimalDate != null -> {
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                sdf.parse(matchMinimalDate.groupValues[1])?.time ?: System.currentTimeMillis()
            }
            else -> System.currentTimeMillis()
        }

        // 4. Parse items
        val parsedItemsMap = mutableMapOf<String, ShoppingItem>()
        
        // A row that throws is logged and skipped, and the remaining rows are still parsed.
        for (row in itemRows) {
            try {
                val text = row.text()
                
                // Grab Name
                val nameElement = row.select("span.txtTit, .txtTit").first()
                // Without a title span, the name is the row text up to the first '#' or '('.
                val nameRaw = nameElement?.text() ?: Regex("^([^#(]+)").find(text)?.groupValues?.get(1)?.trim() ?: "ITEM DESCONHECIDO"
                val name = nameRaw.trim().uppercase(Locale("pt", "BR"))
                
                // Grab Quantity
                val qtyRegex = Regex("Qtde\\.?:\\s*([0-9,.]+)")
                val qtyMatch = qtyRegex.find(text)
                val qtyRaw = row.select("span.Rqtd, .Rqtd").first()?.text() ?: qtyMatch?.groupValues?.get(1) ?: "1"
                // Dots are stripped and the comma becomes the decimal point. For example,
                // "1.234,56" gives 1234.56. A value with two commas fails to parse and falls back
                // to 1.
                val quantity = qtyRaw.replace(Regex("[^0-9,]"), "").replace(",", ".").toDoubleOrNull() ?: 1.0
                
                // Grab Total Value (Vl. Total)
                val totalValRegex = Regex("Vl\\.\\s*Total\\s*([0-9,.]+)")
                val totalValMatch = totalValRegex.find(text)
                val totalValRaw = row.select("span.valor, .valor").first()?.text() ?: totalValMatch?.groupValues?.get(1) ?: "0"
                val totalValue = totalValRaw.replace(Regex("[^0-9,]"), "").replace(",", ".").toDoubleOrNull() ?: 0.0
                
                // Rows with no positive total, such as headers caught by the loose selectors, add
                // nothing.
                if (totalValue > 0.0) {
                    val existing = parsedItemsMap[name]
                    if (existing != null) {
                        // Rows with the same uppercased name merge, and the unit price becomes the
                        // average. Example: an existing 2 × 3.00 plus a row of quantity 1.2
                        // totalling 4.00 gives quantity 4 and unit price (6 + 4) / 4 = 2.50. The
                        // division is safe because a stored quantity is at least 1 and minus signs
                        // are stripped from the parsed quantity.
                        val newTotalQty = existing.quantity + ceil(quantity).toInt()
                        val newTotalPrice = existing.quantity * existing.unitPrice + totalValue
                        parsedItemsMap[name] = existing.copy(
                            quantity = newTotalQty,
                            unitPrice = newTotalPrice / newTotalQty
                        )
                    } else {
                        // Fractional quantities round up. For example, 2.5 units totalling 10.00
                        // become quantity 3 at about 3.333. This keeps quantity × unitPrice equal
                        // to the row total.
                        val quantityInt = ceil(quantity).toInt().takeIf { it > 0 } ?: 1
                        val unitPriceVal = totalValue / quantityInt
                        val category = CategoryHelper.guessCategory(name)
                        parsedItemsMap[name] = ShoppingItem(
                            sessionId = 0L,
                            name = name,
                            quantity = quantityInt,
                            unitPrice = unitPriceVal,
                            isChecked = true,
                            category = category
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        var totalDiscount = 0.0
        var totalPaid: Double? = null
        
        // Plain "tr" rows are scanned too. The "Item" exclusion keeps item-level discount rows
        // out. A later positive match overwrites an earlier one.
        val totalElements = document.select("div#linhaTotal, div.linhaTotal, #totalNota div, tr")
        for (el in totalElements) {
            val rowText = el.text()
            if (rowText.contains("Desconto", ignoreCase = true) && !rowText.contains("Item", ignoreCase = true)) {
                val valRaw = el.select(".totalNfe, span.valor, td").last()?.text() ?: rowText
                val valDouble = valRaw.replace(Regex("[^0-9,]"), "").replace(",", ".").toDoubleOrNull()
                if (valDouble != null && valDouble > 0.0) totalDiscount = valDouble
            }
            if (rowText.contains("Valor a pagar", ignoreCase = true) || rowText.contains("Total a pagar", ignoreCase = true)) {
                val valRaw = el.select(".totalNfe, span.valor, td").last()?.text() ?: rowText
                val valDouble = valRaw.replace(Regex("[^0-9,]"), "").replace(",", ".").toDoubleOrNull()
                if (valDouble != null && valDouble > 0.0) totalPaid = valDouble
            }
        }
        
        // Regex search for Desconto pattern as fallback in the text
        if (totalDiscount == 0.0) {
            // The fallback needs exactly two decimal places and uses the first match in the page
            // text; a thousands dot ("1.234,56") is read as such.
            val descMatch = Regex("(?:Desconto|Descontos)[^\\d]*([0-9]{1,3}(?:\\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})", RegexOption.IGNORE_CASE).find(document.body().text())
            if (descMatch != null) {
                totalDiscount = descMatch.groupValues[1].replace(Regex("\\.(?=[0-9]{3})"), "").replace(",", ".").toDoubleOrNull() ?: 0.0
            }
        }
        
        if (totalPaid == null) {
            val paidMatch = Regex("(?:Valor\\s*a\\s*pagar|Total\\s*a\\s*pagar)[^\\d]*([0-9]{1,3}(?:\\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})", RegexOption.IGNORE_CASE).find(document.body().text())
            if (paidMatch != null) {
                totalPaid = paidMatch.groupValues[1].replace(Regex("\\.(?=[0-9]{3})"), "").replace(",", ".").toDoubleOrNull()
            }
        }
        
        // Because of the rounding above, this equals the sum of the row totals, give or take
        // floating-point error.
        val sumItems = parsedItemsMap.values.sumOf { it.quantity * it.unitPrice }
        
        // If discount is 0 but paid is less than items sum, compute discount
        if (totalDiscount == 0.0 && totalPaid != null && totalPaid > 0.0 && totalPaid < sumItems) {
            totalDiscount = (sumItems - totalPaid).coerceAtLeast(0.0)
        }
        
        // A positive paid amount always wins. Otherwise the sum minus the discount is used,
        // clamped at 0.
        val calculatedTotalAmount = if (totalPaid != null && totalPaid > 0.0) totalPaid else (sumItems - totalDiscount).coerceAtLeast(0.0)
        
        extractedItems.addAll(parsedItemsMap.values)
        
        return NfceExtractionResult(
            items = extractedItems,
            timestampMillis = dateTimestamp,
            establishmentName = merchantName,
            discountAmount = totalDiscount,
            totalAmount = calculatedTotalAmount
        )
    }
    
    fun parseFromXml(xmlContent: String): NfceExtractionResult {
        val document = Jsoup.parse(xmlContent, "", org.jsoup.parser.Parser.xmlParser())
        
        // 1. Locate Merchant Name (Emitente)
        var merchantName = document.select("emit > xNome").text()
            .takeIf { it.isNotBlank() } ?: document.select("emit > xFant").text()
            .takeIf { it.isNotBlank() } ?: "ESTABELECIMENTO DESCONHECIDO"
        
        merchantName = merchantName.trim().uppercase(java.util.Locale("pt", "BR"))
        
        // 2. Extract Date & Time
        var dateStr = document.select("ide > dhEmi").text()
            .takeIf { it.isNotBlank() } ?: document.select("ide > dEmi").text()
            .takeIf { it.isNotBlank() } ?: ""
            
        val dateTimestamp = try {
            if (dateStr.contains("T")) {
                // "yyyy-MM-ddTHH:mm:ss" followed by a timezone offset
                val cleanStr = dateStr.substringBefore("+").substringBefore("-03:").substringBefore("Z")
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                sdf.parse(cleanStr)?.time ?: System.currentTimeMillis()
            } else if (dateStr.length >= 10) {
                // "yyyy-MM-dd"
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.parse(dateStr.take(10))?.time ?: System.currentTimeMillis()
            } else {
                System.currentTimeMillis()
            }
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
        
        // 3. Extract Total/Discount Values
        // The invoice's own discount first: an item's vDesc inside its prod block comes earlier in
        // the document.
        val discountRaw = (document.select("total > ICMSTot > vDesc").first() ?: document.select("vDesc").first())?.text() ?: "0"
        val discount = discountRaw.replace(",", ".").toDoubleOrNull() ?: 0.0
        
        val totalAmountRaw = document.select("total > ICMSTot > vNF, vNF").first()?.text() ?: "0"
        var totalAmount = totalAmountRaw.replace(",", ".").toDoubleOrNull() ?: 0.0
        
        // 4. Parse items (det)
        val items = mutableListOf<ShoppingItem>()
        val detElements = document.select("det")
        
        // Each det element becomes its own item, with no merging by name. Items priced at 0 are
        // kept.
        for (det in detElements) {
            val xProdRaw = det.select("prod > xProd, xProd").text()
            val xProd = xProdRaw.trim().takeIf { it.isNotBlank() } ?: "ITEM"
            val uppercaseName = xProd.uppercase(java.util.Locale("pt", "BR"))
            
            val qComRaw = det.select("prod > qCom, qCom").text()
            val qCom = qComRaw.replace(",", ".").toDoubleOrNull() ?: 1.0
            
            val vUnRaw = det.select("prod > vUnCom, vUnCom").text()
            val vUn = vUnRaw.replace(",", ".").toDoubleOrNull()
            
            val vProdRaw = det.select("prod > vProd, vProd").text()
            val vProd = vProdRaw.replace(",", ".").toDoubleOrNull() ?: 0.0
            
            val quantityInt = maxOf(1, ceil(qCom).toInt())
            // vUnCom is kept for a whole quantity. One rounded up spreads vProd over it instead.
            // Example: qCom 0.5, vUnCom 10.00, vProd 5.00 gives quantity 1 at 5.00.
            val finalUnitPrice = if (vUn != null && vUn > 0.0 && (qCom == quantityInt.toDouble() || vProd <= 0.0)) {
                vUn
            } else if (vProd > 0.0) {
                vProd / quantityInt
            } else {
                0.0
            }
            
            val category = CategoryHelper.guessCategory(uppercaseName)
            items.add(
                ShoppingItem(
                    sessionId = 0L,
                    name = uppercaseName,
                    quantity = quantityInt,
                    unitPrice = finalUnitPrice,
                    isChecked = true,
                    category = category
                )
            )
        }
        
        // Compute sum of items
        val sumItems = items.sumOf { it.quantity * it.unitPrice }
        
        // 5. Fall back to the items sum minus discount when no total is present
        val finalTotalAmount = if (totalAmount > 0.0) {
            totalAmount
        } else {
            (sumItems - discount).coerceAtLeast(0.0)
        }
        
        return NfceExtractionResult(
            items = items,
            timestampMillis = dateTimestamp,
            establishmentName = merchantName,
            discountAmount = discount,
            totalAmount = finalTotalAmount
        )
    }
}
