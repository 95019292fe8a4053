/*
 * Looks up an NFC-e receipt on the Goiás SEFAZ website from its 44-digit access key and imports it
 * as a shopping session. The key can be typed, scanned as a barcode or QR code, or taken from the
 * clipboard. SefazKeyLookupScreen creates the shared state holders and the page-scraping script
 * and passes them to SefazKeyLookupTopBar and SefazKeyLookupBody. autoFillKeyInPage writes the key
 * into the loaded page. processExtraction turns the script's JSON into an NfceExtractionResult,
 * imports it through ShoppingViewModel and reports the new session id. The isExtracting flag is
 * shared between runs and keeps one payload from being imported twice.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.content.ClipboardManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.journeyapps.barcodescanner.ScanContract
import com.valtara.appmercado.data.remote.NfceGoParser
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The state holders are remembered here and handed down as MutableState objects rather than plain
 * values, so the top bar, the body and the two helper functions all read and write the same
 * instances across recompositions.
 */
@Composable
fun SefazKeyLookupScreen(
    viewModel: ShoppingViewModel,
    onBack: () -> Unit,
    onSessionImported: (Long) -> Unit
) {
    val context = LocalContext.current
    // This scope follows the composition, so an extraction started through processExtraction is
    // cancelled if the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // Starts as null, and every later use goes through ?. calls, so actions taken before a WebView
    // is stored here do nothing.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val rawAccessKeyState = remember { mutableStateOf("") }
    val isLoadingPageState = remember { mutableStateOf(false) }
    val isExtractingState = remember { mutableStateOf(false) }
    val extractionMessageState = remember { mutableStateOf("") }
    // Holds a progress value that starts at 0; it is passed to the body as progressFraction.
    val progressFractionState = remember { mutableFloatStateOf(0.0F) }

    // Recomputed on every recomposition from the raw text, keeping digits only; for example, "5224
    // 0199-00" becomes "5224019900". The raw text itself is left as typed.
    val cleanKey = rawAccessKeyState.value.replace(Regex("[^0-9]"), "")
    val palette = glassPalette()
    val textPrimary = palette.textPrimary
    val textSecondary = palette.textSecondary
    val accentGreen = palette.accentGreen
    val accentBlue = palette.accentBlue

    // The parser gets the first chance to find the key inside a scanned QR URL. If it finds none,
    // every non-digit is stripped from the scan and the remaining digits are used.
    val barcodeScannerLauncher = rememberLauncherForActivityResult(contract = ScanContract()) { result ->
        result.contents?.let { contents: String ->
            val extractedKey = NfceGoParser.extractAccessKey(contents) ?: contents.replace(Regex("[^0-9]"), "")
            // Only an exact 44-digit result counts as a key; anything else is stored unchanged in
            // the field, so the user sees what was scanned.
            if (extractedKey.length == 44) {
                rawAccessKeyState.value = extractedKey
                Toast.makeText(context, "Chave de 44 dígitos identificada pelo código de barras!", Toast.LENGTH_SHORT).show()
            } else {
                rawAccessKeyState.value = contents
            }
        }
    }

    // Automatic clipboard paste:
    // if the clipboard holds a QR code or key, detect it and fill the key field.
    LaunchedEffect(Unit) {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clipText = clipboard?.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
            if (!clipText.isNullOrBlank()) {
                val extracted = NfceGoParser.extractAccessKey(clipText)
                // The clipboard key is used only when the parser finds a 44-digit key and the
                // field is still blank, so a key already typed or scanned is never overwritten.
                if (extracted != null && extracted.length == 44 && rawAccessKeyState.value.isBlank()) {
                    rawAccessKeyState.value = extracted
                    Toast.makeText(context, "Chave de 44 dígitos colada da área de transferência!", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            // Clipboard access can throw, for example when the clip is empty or cannot be read.
            // That failure is only logged, and the screen opens with an empty field.
            e.printStackTrace()
        }
    }

    // Device back leaves this screen through onBack
    BackHandler {
        // Back presses are handled here, so they do not reach the default back handling.
        onBack()
    }

    // JavaScript extractor script run in the loaded page
    val extractScript = """
        (function() {
            var result = {
                establishmentName: '',
                emissionDate: '',
                totalAmount: 0,
                discountAmount: 0,
                items: [],
                xmlContent: ''
            };

            // 1. Verifica se a página retornou um XML direto ou no corpo
            var text = document.body ? document.body.innerText : '';
            if (text.indexOf('<nfeProc') !== -1 || text.indexOf('<NFe') !== -1 || text.indexOf('<infNFe') !== -1) {
                result.xmlContent = text;
                return JSON.stringify(result);
            }

            var allDocs = [document];
            var iframes = document.querySelectorAll('iframe');
            iframes.forEach(function(ifr) {
                try {
                    var doc = ifr.contentDocument || ifr.contentWindow.document;
                    if (doc) allDocs.push(doc);
                } catch(e) {}
            });

            for (var d = 0; d < allDocs.length; d++) {
                var doc = allDocs[d];
                var bodyText = doc.body ? doc.body.innerText : '';

                // Nome do estabelecimento
                if (!result.establishmentName) {
                    var estabEl = doc.querySelector('#u20, .txtTopo, div.txtCenter h4, div.txtCenter h5, div[class*="estabelecimento"]');
                    if (estabEl) result.establishmentName = estabEl.innerText.trim().split('\n')[0];
                }

                // Data de emissão
                if (!result.emissionDate) {
                    var dateMatch = bodyText.match(/(\d{2}\/\d{2}\/\d{4})/);
                    if (dateMatch) result.emissionDate = dateMatch[1];
                }

                // Desconto
                var descMatch = bodyText.match(/(?:Desconto|Descontos)[^\d]*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i);
                if (descMatch) result.discountAmount = parseFloat(descMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.'));

                // Total
                var totalMatch = bodyText.match(/(?:Valor\s*a\s*pagar|Total\s*a\s*pagar|Valor\s*Total|Total\s*R\$)[^\d]*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i);
                if (totalMatch) result.totalAmount = parseFloat(totalMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.'));

                // Itens
                var itemElements = doc.querySelectorAll('tr[id^="Item"], div[id^="Item"], tr.linhaShaded, tr[class*="linha"], table tr');
                itemElements.forEach(function(el) {
                    var txt = el.innerText || '';
                    if ((txt.indexOf('Qtde') !== -1 || txt.indexOf('Qtd') !== -1 || txt.indexOf('UN') !== -1) && 
                        (txt.indexOf('Vl.') !== -1 || txt.indexOf('Valor') !== -1 || txt.indexOf('Total') !== -1)) {
                        
                        var titEl = el.querySelector('span.txtTit, .txtTit');
                        var name = titEl ? titEl.innerText.trim() : '';
                        if (!name) {
                            var matchName = txt.match(/^([^#\n]+)/);
                            if (matchName) name = matchName[1].trim();
                        }

                        var qtyMatch = txt.match(/Qtde?\.?:\s*([0-9,.]+)/i);
                        var qty = qtyMatch ? parseFloat(qtyMatch[1].replace(',', '.')) : 1;

                        var valMatch = txt.match(/(?:Vl\.\s*Total|Total)[^\d]*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i) || txt.match(/\b([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})\b/);
                        var itemTotal = valMatch ? parseFloat(valMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.')) : 0;

                        var unitMatch = txt.match(/Vl\.\s*Unit\.?:\s*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i);
                        var unitPrice = unitMatch ? parseFloat(unitMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.')) : (itemTotal > 0 && qty > 0 ? itemTotal / qty : 0);

                        if (name && (itemTotal > 0 || unitPrice > 0)) {
                            name = name.replace(/^#[^#]+#/, '').replace(/\(Código:[^)]+\)/, '').trim();
                            // A quantity sold by weight is rounded, so its line total is spread over
                            // the rounded quantity instead of keeping the price per kilo.
                            result.items.push({
                                name: name,
                                quantity: Math.max(1, Math.round(qty)),
                                unitPrice: unitPrice > 0 && (qty % 1 === 0 || !itemTotal) ? unitPrice : itemTotal / Math.max(1, Math.round(qty)),
                                total: itemTotal
                            });
                        }
                    }
                });
            }

            return JSON.stringify(result);
        })();
    """.trimIndent()

    // The Scaffold's container is transparent so that the ambient background drawn by
    // AmbientGlassBackground shows behind the top bar and the body.
    AmbientGlassBackground {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                SefazKeyLookupTopBar(
                    onBack = onBack,
                    coroutineScope = coroutineScope,
                    context = context,
                    webViewState = webViewState
                )
            }
        ) { innerPadding ->
            SefazKeyLookupBody(
                paddingValues = innerPadding,
                accentBlue = accentBlue,
                palette = palette,
                textPrimary = textPrimary,
                rawAccessKey = rawAccessKeyState,
                textSecondary = textSecondary,
                context = context,
                accentGreen = accentGreen,
                barcodeScannerLauncher = barcodeScannerLauncher,
                cleanKey = cleanKey,
                webView = webViewState,
                isLoadingPage = isLoadingPageState,
                progressFraction = progressFractionState,
                isExtracting = isExtractingState,
                extractionMessage = extractionMessageState,
                extractScript = extractScript,
                scope = coroutineScope,
                viewModel = viewModel,
                onSessionImported = onSessionImported
            )
        }
    }
}

// Fills the access key into the page; if no field is found, opens the full lookup page.
internal fun autoFillKeyInPage(webViewState: MutableState<WebView?>, cleanKey: String) {
    // The key is placed inside the script as a single-quoted JavaScript literal. The field is
    // looked up first by the id chaveAcesso, then by the name chaveAcesso, then by any name or id
    // containing "chave" or a name containing "chNFe". Input and change events are fired after the
    // value is set, so the page's own scripts notice the new value.
    val js = """
            (function() {
                var key = '$cleanKey';
                var input = document.getElementById('chaveAcesso') || 
                            document.querySelector('input[name="chaveAcesso"]') || 
                            document.querySelector('input[name*="chave"], input[id*="chave"], input[name*="chNFe"]');
                var filled = false;
                if (input) {
                    input.value = key;
                    input.dispatchEvent(new Event('input', { bubbles: true }));
                    input.dispatchEvent(new Event('change', { bubbles: true }));
                    try { input.scrollIntoView({ behavior: 'smooth', block: 'center' }); } catch(e) {}
                    filled = true;
                }
                return filled;
            })();
        """.trimIndent()
    // The callback receives the script's return value encoded as JSON, so a filled field arrives
    // as the text true. A quoted "true" is accepted as well.
    webViewState.value?.evaluateJavascript(js) { result ->
        if (result != "true" && result != "\"true\"") {
            // An empty URL fails the contains check. With no WebView stored, the loadUrl call
            // below does nothing anyway.
            val currentUrl = webViewState.value?.url ?: ""
            // The full-lookup page is loaded only when it is not already the current page. If the
            // field is still missing there, repeated calls do not reload it.
            if (!currentUrl.contains("consulta-completa")) {
                webViewState.value?.loadUrl("https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfe/consulta-completa")
            }
        }
    }
}

/**
 * jsonStr is the raw evaluateJavascript result of extractScript. That script returns an object
 * with establishmentName, emissionDate, totalAmount, discountAmount, items and xmlContent.
 * xmlContent is filled only when the page text contains an nfeProc, NFe or infNFe tag, and the
 * other fields are then left at their defaults. The script reads money such as "1.234,56" as
 * 1234.56.
 */
internal fun processExtraction(
    scope: kotlinx.coroutines.CoroutineScope,
    isExtracting: MutableState<Boolean>,
    model: ShoppingViewModel,
    extractionMessage: MutableState<String>,
    context: Context,
    onSessionImported: (Long) -> Unit,
    jsonStr: String
) {
    // evaluateJavascript reports a script with no usable value as the text "null", so that and a
    // blank result are dropped here. A run already marked as extracting also returns early, so it
    // is not imported twice: the coroutine starts undispatched, so a payload sets the flag before
    // this returns and a second call right after it is refused.
    if (jsonStr.isBlank() || jsonStr == "null" || isExtracting.value) return
    scope.launch(Dispatchers.IO, start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
        try {
            // The WebView hands back JSON.stringify output as a JSON string literal with escaped
            // quotes. One nextValue call decodes it into the object text; for example,
            // "{\"items\":[]}" in quotes becomes {"items":[]}. Text that is not quoted is parsed
            // as it is.
            val unescaped = if (jsonStr.startsWith("\"") && jsonStr.endsWith("\"")) {
                JSONTokener(jsonStr).nextValue().toString()
            } else {
                jsonStr
            }
            val json = JSONObject(unescaped)
            val xml = json.optString("xmlContent")
            val itemsArray = json.optJSONArray("items")

            // Raw XML wins over scraped items. A payload with neither does nothing: the flag is
            // never set, and nothing is shown.
            if (xml.isNotBlank()) {
                isExtracting.value = true
                extractionMessage.value = "XML da NFC-e identificado! Processando..."
                // If the XML yields no items, nothing is imported and no message appears. The
                // finally block still clears the flag.
                val result = NfceGoParser().parseFromXml(xml)
                if (result.items.isNotEmpty()) {
                    // A null session id means the view model did not create a session. In that
                    // case there is no toast and no navigation.
                    val sessionId = model.importParsedNfce(result)
                    if (sessionId != null) {
                        // The toast and the callback that leaves the screen both need the main
                        // thread, because this coroutine runs on Dispatchers.IO.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Nota capturada com sucesso! ${result.items.size} itens.", Toast.LENGTH_LONG).show()
                            onSessionImported(sessionId)
                        }
                    }
                }
            } else if (itemsArray != null && itemsArray.length() != 0) {
                isExtracting.value = true
                extractionMessage.value = "Produtos identificados! Importando ${itemsArray.length()} itens..."

                val locale = java.util.Locale("pt", "BR")
                // A blank name falls back to a fixed label. The result is uppercased with the
                // pt-BR locale so accented letters are converted consistently.
                val estName = json.optString("establishmentName").ifBlank { "MERCADO (CONSULTA SEFAZ)" }.trim().uppercase(locale)
                val emDateStr = json.optString("emissionDate")
                val totalVal = json.optDouble("totalAmount", 0.0)
                val discVal = json.optDouble("discountAmount", 0.0)

                // Parsing date string
                val emTimestamp = try {
                    if (emDateStr.isNotBlank()) {
                        // The scraped date is day/month/year. A blank date, a null parse result or
                        // a parse exception all fall back to the current time.
                        java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault()).parse(emDateStr)?.time ?: System.currentTimeMillis()
                    } else {
                        System.currentTimeMillis()
                    }
                } catch (e: Exception) {
                    System.currentTimeMillis()
                }

                val extractedItems = mutableListOf<com.valtara.appmercado.data.local.entity.ShoppingItem>()
                for (i in 0 until itemsArray.length()) {
                    val obj = itemsArray.getJSONObject(i)
                    // The fallback "ITEM" applies only when the key is missing. Names that are
                    // present are trimmed and uppercased.
                    val name = obj.optString("name", "ITEM").trim().uppercase(locale)
                    // The script already rounds quantities to whole numbers of at least 1. A
                    // weighed line of 0.75 with total 9.00 therefore arrives as quantity 1 and
                    // unitPrice 9.00, so quantity × unitPrice matches the line total.
                    val qty = obj.optInt("quantity", 1)
                    val unitPrice = obj.optDouble("unitPrice", 0.0)
                    val guessedCategory = com.valtara.appmercado.utils.CategoryHelper.guessCategory(name)

                    // Every item is built with sessionId 0L and isChecked true, and is handed to
                    // importParsedNfce as part of the result.
                    extractedItems.add(
                        com.valtara.appmercado.data.local.entity.ShoppingItem(
                            sessionId = 0L,
                            name = name,
                            quantity = qty,
                            unitPrice = unitPrice,
                            isChecked = true,
                            category = guessedCategory
                        )
                    )
                }

                // The scraped total is used when it is positive. Otherwise the total is the sum of
                // quantity × unitPrice minus the discount, floored at zero. For example, 2 × 3.50
                // + 1 × 4.00 = 11.00, and with a discount of 1.00 the total is 10.00.
                val finalTotal = if (totalVal > 0) totalVal else (extractedItems.sumOf { it.quantity * it.unitPrice } - discVal).coerceAtLeast(0.0)

                val parsedResult = com.valtara.appmercado.data.remote.NfceExtractionResult(
                    establishmentName = estName,
                    timestampMillis = emTimestamp,
                    totalAmount = finalTotal,
                    discountAmount = discVal,
                    items = extractedItems
                )

                // The session id reported to onSessionImported comes from this call, and nothing
                // is reported when it returns null.
                val sessionId = model.importParsedNfce(parsedResult)
                if (sessionId != null) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "Importação via Consulta SEFAZ concluída! ${extractedItems.size} itens.", Toast.LENGTH_LONG).show()
                        onSessionImported(sessionId)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is caught here, including malformed JSON, a getJSONObject on a
            // non-object entry and errors in the parser or the view model. The exception message
            // is shown in a long toast.
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Erro ao ler a nota: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // The flag is cleared on every path, including success, a no-op and failure, so a
            // later extraction is not refused.
            isExtracting.value = false
        }
    }
}
