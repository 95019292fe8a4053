package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun processNfceExtraction(
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: ShoppingViewModel,
    context: Context,
    jsonResult: String?,
    onSuccessAction: () -> Unit
) {
    // evaluateJavascript reports a null or undefined script result as the literal text "null", so
    // that counts as no result too.
    if (jsonResult.isNullOrBlank() || jsonResult == "null") return

    scope.launch(Dispatchers.IO) {
        try {
            // When the script returns a string, evaluateJavascript hands back a JSON-encoded
            // literal wrapped in quotes, so JSONTokener unquotes and unescapes it before it is
            // parsed as an object.
            val actualJson = if (jsonResult.startsWith("\"") && jsonResult.endsWith("\"")) {
                org.json.JSONTokener(jsonResult).nextValue().toString()
            } else {
                jsonResult
            }

            val jsonObj = org.json.JSONObject(actualJson)
            val itemsArray = jsonObj.optJSONArray("items") ?: org.json.JSONArray()

            if (itemsArray.length() == 0) {
                withContext(Dispatchers.Main) {
                    showNoItemsMessage(context)
                }
                return@launch
            }

            val parsedItems = mutableListOf<com.valtara.appmercado.data.local.entity.ShoppingItem>()
            for (i in 0 until itemsArray.length()) {
                // A non-object entry throws here and aborts the whole import through the outer
                // catch, not just that item.
                val itemObj = itemsArray.getJSONObject(i)
                // Names get the same trim and pt-BR upper-casing as the establishment name. A
                // missing name becomes "PRODUTO".
                val name = itemObj.optString("name", "PRODUTO").trim().uppercase(java.util.Locale("pt", "BR"))
                // optInt truncates, so a quantity of 1.5 is stored as 1.
                val quantity = itemObj.optInt("quantity", 1)
                val unitPrice = itemObj.optDouble("unitPrice", 0.0)

                // Auto-categorize using CategoryHelper
                val category = com.valtara.appmercado.utils.CategoryHelper.guessCategory(name)

                parsedItems.add(
                    com.valtara.appmercado.data.local.entity.ShoppingItem(
                        name = name,
                        quantity = quantity,
                        unitPrice = unitPrice,
                        isPurchased = true,
                        category = category
                    )
                )
            }

            val emissionDateStr = jsonObj.optString("emissionDate", "")
            // A blank or unparseable emission date falls back to the current time, so the purchase
            // is dated at import time.
            val parsedDate = try {
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
                sdf.parse(emissionDateStr)?.time ?: System.currentTimeMillis()
            } catch (_: Exception) {
                System.currentTimeMillis()
            }
            val monthYear = java.text.SimpleDateFormat("MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date(parsedDate))

            var totalAmount = parsedItems.sumOf { it.quantity * it.unitPrice }
            val establishmentName = jsonObj.optString("establishmentName", "ESTABELECIMENTO")
                .ifBlank { "ESTABELECIMENTO" }
                .trim()
                .uppercase(java.util.Locale("pt", "BR"))
            val declaredTotal = jsonObj.optDouble("totalAmount", totalAmount)
            val discountAmount = jsonObj.optDouble("discountAmount", 0.0)
            // A positive declared total wins. Otherwise the computed sum is kept, e.g. 3 × 1.50 +
            // 1 × 4.00 = 8.50.
            totalAmount = if (declaredTotal > 0.0) declaredTotal else totalAmount

            val parsedResult = com.valtara.appmercado.data.remote.NfceExtractionResult(
                items = parsedItems,
                emissionDate = parsedDate,
                establishment = establishmentName,
                discountAmount = discountAmount,
                totalAmount = totalAmount
            )

            // Null means the note was imported before. showImportResult then skips
            // onSuccessAction.
            val importedCount = viewModel.importParsedNfce(parsedResult)

            withContext(Dispatchers.Main) {
                showImportResult(importedCount, context, establishmentName, parsedItems, onSuccessAction)
            }
        } catch (e: Exception) {
            // Any parse or import failure is only logged. The user sees no message.
            e.printStackTrace()
        }
    }
}

private fun handleDocFiscalClick(
    currentWebViewState: MutableState<WebView?>,
    urlInputState: MutableState<String>,
    item: String,
    pageText: String,
    rowIndex: Int
) {
    var url = item.trim()
    if (url.isBlank() && pageText.isNotBlank()) {
        // This takes the first 44-digit run in the page text. It is used only when the clicked
        // item carries no link.
        val regex = Regex("\\b(52\\d{42})\\b|\\b\\d{44}\\b")
        val matchResult = regex.find(pageText)
        if (matchResult != null) {
            val chaveId = matchResult.value
            url = "https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfce/render/xml-consulta-completa?chaveAcesso=$chaveId"
        }
    }

    if (url.isNotBlank()) {
        // Relative links are resolved against the host. "/x" and "x" both end up with a single
        // slash.
        if (!url.startsWith("http")) {
            url = if (url.startsWith("/")) {
                "https://nfeweb.sefaz.go.gov.br$url"
            } else {
                "https://nfeweb.sefaz.go.gov.br/$url"
            }
        }
        // A negative rowIndex means no row is highlighted, but the URL is still written.
        if (rowIndex >= 0) {
            markRowSaved(currentWebViewState, rowIndex)
        }
        writeUrl(urlInputState, url)
    }
}

// Runs the extraction script in the loaded page and imports the JSON it returns.
private fun importCurrentNfcePage(
    extractionScript: String,
    isPageLoadedState: MutableState<Boolean>,
    webViewState: MutableState<WebView?>,
    showReturnToReportDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    viewModel: ShoppingViewModel,
    context: Context
) {
    // Running the script before the page has loaded would extract nothing, so the call is skipped.
    if (isPageLoaded(isPageLoadedState)) {
        readWebView(webViewState)?.evaluateJavascript(extractionScript) { result ->
            processNfceExtraction(scope, viewModel, context, result) {
                showReturnToReportDialog.value = true
            }
        }
    }
}

private fun showNoItemsMessage(context: Context) {
    android.widget.Toast
        .makeText(context, "Nenhum item encontrado na nota!", android.widget.Toast.LENGTH_SHORT)
        .show()
}

private fun showImportResult(
    importedCount: Long?,
    context: Context,
    establishmentName: String,
    parsedItems: List<com.valtara.appmercado.data.local.entity.ShoppingItem>,
    onSuccessAction: () -> Unit
) {
    if (importedCount != null) {
        onSuccessAction()
        android.widget.Toast
            .makeText(
                context,
                "Compra do $establishmentName importada com sucesso! ${parsedItems.size} itens adicionados na aba Resumo e Mercado.",
                android.widget.Toast.LENGTH_LONG
            )
            .show()
    } else {
        android.widget.Toast
            .makeText(
                context,
                "Esta nota já foi importada anteriormente!",
                android.widget.Toast.LENGTH_LONG
            )
            .show()
    }
}

private fun showCapturedImportResult(
    importedCount: Long?,
    context: Context,
    result: com.valtara.appmercado.data.remote.NfceExtractionResult
) {
    val title = if (importedCount != null) {
        "NOTA CAPTURADA! - ${result.items.size} itens"
    } else {
        "NOTA JÁ IMPORTADA (Anterior)"
    }
    android.widget.Toast.makeText(
        context,
        title,
        if (importedCount != null) android.widget.Toast.LENGTH_LONG else android.widget.Toast.LENGTH_SHORT
    ).show()
}

private fun handleCapturedNfceUrl(
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: ShoppingViewModel,
    context: Context,
    url: String
) {
    scope.launch(Dispatchers.IO) {
        try {
            // Load cookies from the active app webview context!
            val cookieManager = android.webkit.CookieManager.getInstance()
            // The session cookies are taken from the WebView, so the Jsoup request sees the same
            // page. With no cookies, an empty header is sent.
            val cookies = cookieManager.getCookie(url) ?: ""

            val jsoupDoc = org.jsoup.Jsoup.connect(url)
                .header("Cookie", cookies)
                .userAgent("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .timeout(25000)
                .get()

            val rawHtml = jsoupDoc.outerHtml()
            val goParser = com.valtara.appmercado.data.remote.NfceGoParser()
            val parsedResult = goParser.parseFromHtml(rawHtml)

            // Unlike the script path, an empty capture returns silently, with no toast.
            if (parsedResult.items.isEmpty()) return@launch

            val importedCount = viewModel.importParsedNfce(parsedResult)

            withContext(Dispatchers.Main) {
                showCapturedImportResult(importedCount, context, parsedResult)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

private fun readStatus(state: MutableState<String>): String = state.value

private fun readUrl(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun markRowSaved(state: MutableState<WebView?>, rowIndex: Int) {
    val js = """
            (function() {
                var tables = document.querySelectorAll('table');
                tables.forEach(function(table) {
                    var rows = table.querySelectorAll('tr');
                    if ($rowIndex >= 0 && rows[$rowIndex]) {
                        var cells = rows[$rowIndex].querySelectorAll('td');
                        if (cells.length > 4) {
                            cells[4].innerHTML = '<span style="color:#059669;font-weight:bold;font-size:11px;">✅ Salvo!</span>';
                        }
                        rows[$rowIndex].style.backgroundColor = 'rgba(16, 185, 129, 0.25)';
                    }
                });
            })();
        """.trimIndent()
    readWebView(state)?.evaluateJavascript(js, null)
}
