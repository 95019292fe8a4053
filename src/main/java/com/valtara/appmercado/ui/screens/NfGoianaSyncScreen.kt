/*
 * Runs an in-app session on the Nota Fiscal Goiana portal, pulls receipt data out of its pages
 * with injected JavaScript and hands the parsed purchases to ShoppingViewModel for import. The
 * screen composable keeps its flags, lists and WebView references as remembered MutableState
 * holders. It passes the holders themselves to the top bar, body, month-sheet action and popup, so
 * all of them read and write one shared state. Report pages feed runDetection, which fills
 * detectedNotes and opens a month sheet for batch import. A receipt detail page is read by the
 * single-receipt script; its JSON goes through processNfceExtraction on the IO dispatcher and
 * returns to the main thread for toasts. The remaining helpers fill saved login fields, wipe the
 * browser session and reload, resolve a clicked Doc Fiscal cell to a receipt address and mark
 * imported rows in the page.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassProgressDialog
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.NfGoianaAuthHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONTokener
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale

/**
 * Builds the whole sync screen. Three background effects re-hook the report table, release the
 * loading flag and load a chosen receipt link. The dialogs at the bottom are driven only by the
 * flags declared here, so opening or closing any of them means writing the matching holder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NfGoianaSyncScreen(viewModel: ShoppingViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Brazilian-Portuguese currency formatter, remembered so it is built once. It formats the
    // fallback valorText of a detected note and is passed to the month list and the import action.
    val format = remember { NumberFormat.getCurrencyInstance(Locale("pt", "BR")) }

    // Shared handle to the portal WebView. It starts null, and every call through it below uses ?.
    // so scripts and navigation do nothing until a WebView has been stored here. The delegate
    // reads the current value at each call, so a replaced instance is picked up.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val webView by webViewState
    // Title shown by the top bar, seeded with the portal name and handed as a holder to both the
    // top bar and the body.
    val pageTitleState = remember { mutableStateOf("Nota Fiscal Goiana") }
    // Starts true so the page spinner shows from the first composition; it goes false through
    // whoever holds isLoadingPageState, or through the seven-second effect below.
    val isLoadingPageState = remember { mutableStateOf(true) }
    var isLoadingPage by isLoadingPageState
    // True while a single receipt page is shown. It decides whether importCurrentNfcePage runs the
    // extraction and which branch the back handler takes.
    val isViewingNfceDetailState = remember { mutableStateOf(false) }
    val isViewingNfceDetail by isViewingNfceDetailState

    // List of detected notes by Javascript
    val detectedNotes = remember { mutableStateListOf<NfGoianaNote>() }
    // Months chosen in the import sheet
    val selectedMonths = remember { mutableStateListOf<String>() }

    // Dialog states
    val showMonthSheetState = remember { mutableStateOf(false) }
    var showMonthSheet by showMonthSheetState
    val showInfoDialogState = remember { mutableStateOf(false) }
    var showInfoDialog by showInfoDialogState
    // Kept as a raw MutableState, not a delegate, because autofillCredentials and the credential
    // actions receive the holder and flip it themselves.
    val showCredentialsDialog = remember { mutableStateOf(false) }
    val isImportingState = remember { mutableStateOf(false) }
    // While true the progress dialog covers the screen; in this file it is written only through
    // the holder passed to NfGoianaStartImportAction.
    val isImporting by isImportingState
    val importStatusTextState = remember { mutableStateOf("") }
    val importStatusText by importStatusTextState
    // Float state without boxing. The import action writes it and the progress dialog reads it.
    val importProgressFractionState = remember { mutableFloatStateOf(0f) }
    val importProgressFraction by importProgressFractionState
    // A non-null value opens the success dialog with this text. Both its dismiss and its button
    // reset it to null and then call onBack, leaving the screen.
    val importSuccessSummaryState = remember { mutableStateOf<String?>(null) }
    var importSuccessSummary by importSuccessSummaryState

    // URL of the NFC-e shown in detail
    val detailNfceUrlState = remember { mutableStateOf("") }
    // Writing a non-blank value here makes the LaunchedEffect keyed on it load that address in the
    // main WebView.
    val detailNfceUrl by detailNfceUrlState

    // States for POPUP / overlay window nested under main screen
    val popupWebViewState = remember { mutableStateOf<WebView?>(null) }
    // A non-null value both shows the overlay Dialog below and makes the back handler close it
    // first. Every close path calls destroy() before clearing the holder, so the native view is
    // released.
    var popupWebView by popupWebViewState
    val showReturnToReportDialogState = remember { mutableStateOf(false) }
    var showReturnToReportDialog by showReturnToReportDialogState

    // Credentials saved on the device
    val savedCpfState = remember { mutableStateOf(NfGoianaAuthHelper.getSavedCpf(context)) }
    val savedCpf by savedCpfState
    val savedPasswordState = remember { mutableStateOf(NfGoianaAuthHelper.getSavedPassword(context)) }
    val savedPassword by savedPasswordState
    // Decides whether the credential dialog offers the Apagar button. The save and forget actions
    // receive it together with the saved-copy holders.
    val hasSavedCreds = remember { mutableStateOf(NfGoianaAuthHelper.hasCredentials(context)) }

    // Active import tracking
    var activeImports = remember { mutableStateListOf<String>() }

    // Remembered but not read in this composable
    var pendingSelection by remember { mutableStateOf<String?>(null) }

    // AUTO-HOOK JAVASCRIPT: Injects click listeners on the fifth column of table rows (Doc Fiscal)
    val hookDocFiscalScript = """
        (function() {
            var tables = document.querySelectorAll('table');
            tables.forEach(function(table) {
                var rows = table.querySelectorAll('tr');
                rows.forEach(function(row, rIdx) {
                    var cells = row.querySelectorAll('td');
                    if (cells.length < 5) return;

                    var docCell = cells[4];
                    if (!docCell) return;

                    var link = docCell.querySelector('a');
                    var img = docCell.querySelector('img');
                    var clickable = link || img || docCell.querySelector('input, button') || docCell;

                    if (clickable && !clickable.getAttribute('data-somaai-hooked')) {
                        clickable.setAttribute('data-somaai-hooked', 'true');
                        clickable.style.cursor = 'pointer';
                        clickable.title = 'Clique para importar itens no SomaAi';

                        clickable.addEventListener('click', function(e) {
                            window._lastClickedRow = rIdx;
                            row.style.backgroundColor = 'rgba(16, 185, 129, 0.2)';
                            docCell.innerHTML = '<span style="color:#059669;font-weight:bold;font-size:11px;">⏳ Abrindo...</span>';
                        }, false);
                    }
                });
            });
        })();
    """.trimIndent()

    // Continuous interval to hook clicks on Doc Fiscal columns
    LaunchedEffect(Unit) {
        // Polls every 1.2 s for the lifetime of the screen, because report rows can appear after
        // navigation or paging without any recomposition. The script tags each hooked cell with a
        // data attribute, so reruns add listeners only to new rows. A click stores the row index
        // on window, tints the row and replaces the fifth cell with an opening label. The loop
        // stops when the composable leaves.
        while (true) {
            delay(1200)
            webView?.evaluateJavascript(hookDocFiscalScript, null)
        }
    }

    // Fallback timer: releases the loading spinner after 7 seconds
    LaunchedEffect(isLoadingPage) {
        // Keyed on the flag, so any change cancels the pending delay. For example, if the flag
        // turns false after three seconds, the old wait is cancelled and the rerun sees false and
        // does nothing. Only a load still flagged after 7000 ms is forced off.
        if (isLoadingPage) {
            delay(7000)
            isLoadingPage = false
        }
    }

    // A Doc Fiscal link handed over by the bridge opens in the portal's view.
    LaunchedEffect(detailNfceUrl) {
        // Keyed on the address, so writing the same non-blank URL twice does not reload it.
        // startCleanSession writes an empty string, which resets the key without loading anything
        // and lets the same link load again later.
        if (detailNfceUrl.isNotBlank()) webView?.loadUrl(detailNfceUrl)
    }

    // Navigation back handler
    val onBackHandler: () -> Unit = {
        if (popupWebView != null) {
            // Back closes layers from the top: an open popup first, then the main WebView history,
            // and only when there is no history does onBack leave the screen. The popup is
            // destroyed before its reference is cleared, so the native view is released and the
            // overlay Dialog disappears.
            popupWebView?.destroy()
            popupWebView = null
        } else if (isViewingNfceDetail) {
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                if (webView?.canGoBack() == true) webView?.goBack() else onBack()
            }
        } else {
            if (webView?.canGoBack() == true) webView?.goBack() else onBack()
        }
    }

    // BackHandler keeps the latest lambda across recompositions, so a press always sees the
    // current popup and WebView values.
    BackHandler(onBack = onBackHandler)

    // Script JS de extração do relatório (lista de notas).
    val extractNotesScript = """
        (function() {
            // Se estiver na tela de consulta de NFC-e (com itens de produtos), NÃO extrair como relatório de notas
            if (document.querySelector('tr[id^="Item"], span.Rqtd, span.RvlUnit, #tabResult') !== null) {
                return JSON.stringify([]);
            }
            var notes = [];
            var tables = Array.from(document.querySelectorAll('table'));
            var iframes = document.querySelectorAll('iframe');
            iframes.forEach(function(ifr) {
                try {
                    var doc = ifr.contentDocument || ifr.contentWindow.document;
                    if (doc) {
                        tables = tables.concat(Array.from(doc.querySelectorAll('table')));
                    }
                } catch(e) {}
            });

            // 1. Verifica se o usuário marcou algum checkbox na tabela
            var anyChecked = false;
            tables.forEach(function(table) {
                var chks = table.querySelectorAll('tbody input[type="checkbox"], tr input[type="checkbox"]');
                chks.forEach(function(chk) {
                    if (chk.checked && !chk.closest('th') && !chk.closest('thead')) {
                        anyChecked = true;
                    }
                });
            });

            tables.forEach(function(table) {
                var rows = table.querySelectorAll('tr');
                rows.forEach(function(row, idx) {
                    // A nested table's rows are read once, when that table itself comes up.
                    if (row.closest('table') !== table) return;
                    if (row.querySelector('th')) return;
                    var cells = row.querySelectorAll('td');
                    if (cells.length < 3) return;

                    // Se o usuário selecionou caixas de seleção, importa APENAS as marcadas!
                    var chk = row.querySelector('input[type="checkbox"]');
                    if (anyChecked) {
                        if (!chk || !chk.checked) return;
                    }

                    var rowText = row.innerText || '';
                    
                    // 1. Encontrar data de emissão dd/mm/aaaa
                    var dateMatch = rowText.match(/(\d{2}\/\d{2}\/\d{4})/);
                    var emissao = dateMatch ? dateMatch[1] : '';
                    
                    // 2. Encontrar valor monetário R$ xx,xx ou xx,xx
                    var valMatch = rowText.match(/R\$\s*([\d.]+,\d{2})/i) || rowText.match(/\b([\d.]+,\d{2})\b/);
                    var valorText = valMatch ? valMatch[0] : '';
                    
                    // 3. Encontrar CNPJ
                    var cnpjMatch = rowText.match(/\d{2}\.?\d{3}\.?\d{3}\/?\d{4}-?\d{2}/);
                    var cnpj = cnpjMatch ? cnpjMatch[0] : '';
                    
                    // 4. Encontrar Número da nota
                    var num = '';
                    cells.forEach(function(c, cIdx) {
                        var t = c.innerText.trim();
                        if (/^\d{4,9}$/.test(t) && !num && cIdx <= 2) {
                            num = t;
                        }
                    });
                    
                    // 5. Encontrar Estabelecimento
                    var estab = '';
                    cells.forEach(function(c) {
                        var t = c.innerText.trim();
                        if (t.length > 2 && /[a-zA-Z]/.test(t) && !estab && 
                            !t.includes('R$') && !t.includes('Doc') && !t.includes('Fiscal') && 
                            !t.includes('Imprimir') && !t.includes('Limpar') && !t.includes('Pontos') && 
                            !t.includes('Emissão') && !t.includes('Valor')) {
                            estab = t;
                        }
                    });
                    
                    // Se tem data de emissão E valor monetário, é uma linha de nota válida
                    if (emissao && valorText) {
                        notes.push({
                            index: idx,
                            numero: num || ('Nota #' + (idx + 1)),
                            cnpj: cnpj,
                            estabelecimento: estab || 'Mercado',
                            emissao: emissao,
                            valorText: valorText,
                            docLink: ''
                        });
                    }
                });
            });
            return JSON.stringify(notes);
        })();
    """.trimIndent()

    // Runs the report script and rebuilds detectedNotes from its output. The script returns an
    // empty list on a receipt detail page, which it recognises by item rows or result markers. It
    // also scans tables inside iframes whose document is reachable and skips header rows and rows
    // of nested tables. When any body checkbox is ticked, it keeps only ticked rows. A row becomes
    // a note only if its text holds a dd/mm/yyyy date and a comma-decimal amount; number, CNPJ and
    // store are best-effort guesses with placeholders. The callback arrives on the main thread.
    val runDetection: () -> Unit = {
        webView?.evaluateJavascript(extractNotesScript) { resultStr ->
            try {
                // evaluateJavascript hands back the returned value JSON-encoded, so a string
                // result arrives wrapped in quotes with its inner quotes escaped.
                // JSONTokener.nextValue decodes it back to the raw array text, and a value not
                // wrapped in quotes is parsed as it is.
                var refinedStr = resultStr
                if (refinedStr.startsWith("\"") && refinedStr.endsWith("\"")) {
                    refinedStr = JSONTokener(refinedStr).nextValue().toString()
                }

                // A result that is not a JSON array, such as the literal null, throws here and
                // reaches the catch toast before detectedNotes is cleared, so the previous list
                // survives that failure.
                val jsonArray = JSONArray(refinedStr)
                detectedNotes.clear()
                val monthsFound = mutableSetOf<String>()

                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val emissaoStr = obj.optString("emissao", "")
                    val valorStr = obj.optString("valorText", "")

                    // Converts a Brazilian amount to Double. For example, "R$ 1.234,56" loses the
                    // symbol, then the thousands dots, then its comma becomes a point, giving
                    // 1234.56. Anything unparseable counts as 0.0.
                    val numericValor = valorStr.replace("R$", "").replace(".", "").replace(",", ".").trim().toDoubleOrNull() ?: 0.0

                    // Extract Month/Year dd/mm/aaaa -> mm/aaaa
                    val monthYear = try {
                        // A dd/mm/yyyy string splits into three parts. The middle part is padded
                        // to two digits and joined to the first four characters of the year. An
                        // empty date splits into a single empty piece and falls back to the
                        // current month below. Any exception files the note under Geral.
                        val parts = emissaoStr.split("/")
                        if (parts.size >= 3) {
                            "${parts[1].padStart(2, '0')}/${parts[2].take(4)}"
                        } else {
                            val cal = Calendar.getInstance()
                            String.format(Locale.getDefault(), "%02d/%d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR))
                        }
                    } catch (e: Exception) {
                        "Geral"
                    }
                    monthsFound.add(monthYear)

                    // Fields come from the script, with defaults for missing keys. valorText falls
                    // back to the formatted number only when the key is absent. An empty emission
                    // date is shown as Recente, while its month is still derived above.
                    detectedNotes.add(
                        NfGoianaNote(
                            index = obj.optInt("index", i),
                            numero = obj.optString("numero", ""),
                            cnpj = obj.optString("cnpj", ""),
                            estabelecimento = obj.optString("estabelecimento", "Mercado"),
                            emissao = emissaoStr.ifEmpty { "Recente" },
                            valorText = obj.optString("valorText", format.format(numericValor)),
                            valor = numericValor,
                            monthYear = monthYear,
                            docLink = obj.optString("docLink", "")
                        )
                    )
                }

                // Preselects the one month holding the most notes. maxByOrNull keeps the first of
                // equal counts, and groupBy orders months by first appearance, so with 4 notes in
                // each of two months the one seen first in the table wins. Then the month sheet
                // opens.
                if (detectedNotes.isNotEmpty()) {
                    // Find months available
                    val months = detectedNotes.groupBy { it.monthYear }
                    val bestMonth = months.maxByOrNull { it.value.size }?.key
                    selectedMonths.clear()
                    if (bestMonth != null) {
                        selectedMonths.add(bestMonth)
                    }
                    showMonthSheet = true
                } else {
                    // An empty result leaves detectedNotes empty and the sheet closed; the toast
                    // points the user to the report pages.
                    Toast.makeText(context, "Nenhuma tabela de notas detectada nesta visualização. Abra 'Consultar minhas notas em detalhe' ou 'Relatório minhas notas'.", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                // Any parsing failure is logged and answered with a short hint toast. Notes added
                // before the failure stay in the list.
                e.printStackTrace()
                Toast.makeText(context, "Acesse 'Consultar minhas notas em detalhe' para listar suas compras.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Script JS de extração dos itens de uma única NFC-e (estabelecimento, data, totais e produtos).
    val extractSingleNfceScript = """
        (function() {
            var result = {
                establishmentName: '',
                emissionDate: '',
                totalAmount: 0,
                discountAmount: 0,
                items: []
            };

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

                // 1. Nome do estabelecimento
                if (!result.establishmentName) {
                    var estabEl = doc.querySelector('#u20, .txtTopo, div.txtCenter h4, div.txtCenter h5, div[class*="estabelecimento"]');
                    if (estabEl) {
                        result.establishmentName = estabEl.innerText.trim().split('\n')[0];
                    }
                }

                // 2. Data de emissão (ex: 19/08/2026)
                if (!result.emissionDate) {
                    var dateMatch = bodyText.match(/(\d{2}\/\d{2}\/\d{4})/);
                    if (dateMatch) result.emissionDate = dateMatch[1];
                }

                // 3. Descontos
                var descMatch = bodyText.match(/(?:Desconto|Descontos)[^\d]*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i);
                if (descMatch) {
                    result.discountAmount = parseFloat(descMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.'));
                }

                // 4. Valor Total a pagar
                var totalMatch = bodyText.match(/(?:Valor\s*a\s*pagar|Total\s*a\s*pagar|Valor\s*Total|Total\s*R\$)[^\d]*([0-9]{1,3}(?:\.[0-9]{3})+,[0-9]{2}|[0-9]+[.,][0-9]{2})/i);
                if (totalMatch) {
                    result.totalAmount = parseFloat(totalMatch[1].replace(/\.(?=[0-9]{3})/g, '').replace(',', '.'));
                }

                // 5. Produtos
                var itemElements = doc.querySelectorAll('tr[id^="Item"], div[id^="Item"], tr.linhaShaded, tr[class*="linha"], table tr');
                itemElements.forEach(function(el) {
                    var txt = el.innerText || '';
                    if ((txt.indexOf('Qtde') !== -1 || txt.indexOf('Qtd') !== -1 || txt.indexOf('UN') !== -1) && (txt.indexOf('Vl.') !== -1 || txt.indexOf('Valor') !== -1 || txt.indexOf('Total') !== -1)) {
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

    // Theme colours resolved during composition and shared by the top bar, the body and every
    // dialog.
    val palette = glassPalette()

    AmbientGlassBackground {
        // NfGoianaSyncTopBar and NfGoianaSyncBody each return a composable lambda that is invoked
        // on the spot. They are given the MutableState holders themselves, not their values, so
        // anything they write is seen by this screen. The Scaffold container is transparent so the
        // ambient background shows through.
        Scaffold(
            topBar = {
                NfGoianaSyncTopBar(
                    activeImports = activeImports,
                    isLoadingPage = isLoadingPageState,
                    pageTitle = pageTitleState,
                    onBack = onBack,
                    isViewingNfceDetail = isViewingNfceDetailState,
                    webView = webViewState,
                    runDetection = runDetection,
                    palette = palette,
                    showCredentialsDialog = showCredentialsDialog,
                    scope = scope,
                    detectedNotes = detectedNotes,
                    selectedMonths = selectedMonths,
                    context = context,
                    detailNfceUrl = detailNfceUrlState,
                    showInfoDialog = showInfoDialogState
                )()
            },
            containerColor = Color.Transparent
        ) { paddingValues ->
            NfGoianaSyncBody(
                isViewingNfceDetail = isViewingNfceDetailState,
                webView = webViewState,
                popupWebView = popupWebViewState,
                context = context,
                hasSavedCreds = hasSavedCreds,
                showCredentialsDialog = showCredentialsDialog,
                showReturnToReportDialog = showReturnToReportDialogState,
                isLoadingPage = isLoadingPageState,
                palette = palette,
                scope = scope,
                detectedNotes = detectedNotes,
                selectedMonths = selectedMonths,
                activeImports = activeImports,
                detailNfceUrl = detailNfceUrlState,
                viewModel = viewModel,
                pageTitle = pageTitleState,
                runDetection = runDetection,
                extractSingleNfceScript = extractSingleNfceScript,
                hookDocFiscalScript = hookDocFiscalScript
            )(paddingValues)
        }
    }

    // Modal sheet for month selection
    if (showMonthSheet) {
        // Remembered inside the if, so a fresh sheet state is created each time the sheet opens.
        // skipPartiallyExpanded opens it straight to full height.
        val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Recomputed on each recomposition while the sheet is open, so it follows detectedNotes
        // when a new detection replaces them.
        val notesByMonth = detectedNotes.groupBy { it.monthYear }

        ModalBottomSheet(
            onDismissRequest = { showMonthSheet = false },
            sheetState = sheetState,
            containerColor = if (palette.isDark) Color(0xFF0E1729) else Color(0xFFF6FAFF),
            contentColor = palette.textPrimary
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Notas Encontradas no Portal",
                    color = palette.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = "Selecione quais meses você deseja importar para o SomaAi:",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
                )

                // weight(1f, fill = false) lets a long month list scroll within the leftover
                // height while a short one stays compact, keeping the import button on screen.
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The helper returns a LazyListScope lambda, applied here with this as
                    // receiver. It is given selectedMonths itself, so any change it makes to the
                    // selection updates the count below.
                    NfGoianaMonthGroupsContent(notesByMonth, selectedMonths, format, palette)(this)
                }

                Spacer(Modifier.height(16.dp))

                // Counts notes, not months: two selected months with 3 and 5 notes give 8, and a
                // count of zero disables the button.
                val selectedCount = detectedNotes.count { it.monthYear in selectedMonths }

                // NfGoianaStartImportAction receives the sheet, progress, status and summary
                // holders and is invoked on click. Through those holders the import flow drives
                // the progress and success dialogs below.
                GlassGradientButton(
                    text = "Importar $selectedCount Notas Selecionadas",
                    onClick = {
                        NfGoianaStartImportAction(
                            scope = scope,
                            showMonthSheet = showMonthSheetState,
                            isImporting = isImportingState,
                            detectedNotes = detectedNotes,
                            currencyFormatter = format,
                            viewModel = viewModel,
                            selectedMonths = selectedMonths,
                            importProgressFraction = importProgressFractionState,
                            importStatusText = importStatusTextState,
                            importSuccessSummary = importSuccessSummaryState
                        )()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.CloudDownload,
                    enabled = selectedCount > 0
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // Progress dialog
    if (isImporting) {
        // Shown for as long as isImporting is true. Its message and progress are read from the
        // holders handed to the import action.
        GlassProgressDialog(
            title = "Importando do Portal...",
            message = importStatusText,
            progress = importProgressFraction
        )
    }

    // Success dialog
    importSuccessSummary?.let { summary ->
        GlassDialog(
            onDismiss = { importSuccessSummary = null; onBack() },
            icon = Icons.Default.CheckCircle,
            iconTint = palette.accentGreen,
            title = "Sincronização Concluída!"
        ) {
            Text(
                text = summary,
                color = palette.textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(18.dp))
            // Both this button and dismissing the dialog clear the summary before calling onBack,
            // so the dialog cannot reappear if the screen stays composed.
            GlassGradientButton(
                text = "Concluir e Ver Listas",
                onClick = {
                    importSuccessSummary = null
                    onBack()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = listOf(palette.accentGreen, Color(0xFF059669))
            )
        }
    }

    // Info dialog
    if (showInfoDialog) {
        // Static help that only showInfoDialog opens and closes; the top bar holds the holder that
        // can open it.
        GlassDialog(
            onDismiss = { showInfoDialog = false },
            icon = Icons.Default.Info,
            iconTint = palette.accentBlue,
            title = "Dicas de Importação"
        ) {
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "1. No portal, clique em 'Consultar minhas notas em detalhe'.",
                    color = palette.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "2. É nessa tela que fica o ícone azul de documento fiscal que traz todos os itens, quantidades e descontos.",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "3. Toque no botão flutuante 'Detectar e Importar Notas' para escolher os meses e importar em lote.",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "4. Totalmente seguro: suas senhas e credenciais do governo ficam apenas no seu aparelho.",
                    color = palette.accentGreen,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                GlassGradientButton(
                    text = "Entendi",
                    onClick = { showInfoDialog = false },
                    height = 40.dp
                )
            }
        }
    }

    // Credentials dialog
    if (showCredentialsDialog.value) {
        // These remember calls sit inside the if, so their state is dropped when the dialog
        // closes. Each reopening seeds the fields again from the saved copies, and edits abandoned
        // with Cancelar are lost.
        val inputCpfState = remember { mutableStateOf(savedCpf) }
        var inputCpf by inputCpfState
        val inputPasswordState = remember { mutableStateOf(savedPassword) }
        var inputPassword by inputPasswordState
        // Starts hidden every time the dialog opens, for the same reason.
        var isPasswordVisible by remember { mutableStateOf(false) }

        GlassDialog(
            onDismiss = { showCredentialsDialog.value = false },
            icon = Icons.Default.VpnKey,
            iconTint = palette.accentBlue,
            title = "Lembrar Login da SEFAZ"
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Salve seu CPF e Senha no aparelho para preencher o login com 1 toque a cada nova sessão.",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = inputCpf,
                    onValueChange = { inputCpf = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("CPF") },
                    placeholder = { Text("000.000.000-00") },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = palette.textPrimary,
                        unfocusedTextColor = palette.textPrimary,
                        focusedContainerColor = palette.inputBg,
                        unfocusedContainerColor = palette.inputBg,
                        focusedBorderColor = palette.accentBlue,
                        unfocusedBorderColor = palette.specularEnd
                    )
                )
                // The trailing icon only toggles isPasswordVisible. The field switches between no
                // transformation and PasswordVisualTransformation, while the stored text is the
                // same either way.
                OutlinedTextField(
                    value = inputPassword,
                    onValueChange = { inputPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Senha") },
                    trailingIcon = {
                        IconButton(onClick = { isPasswordVisible = !isPasswordVisible }) {
                            Icon(
                                imageVector = if (isPasswordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = null,
                                tint = palette.textSecondary
                            )
                        }
                    },
                    visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = palette.textPrimary,
                        unfocusedTextColor = palette.textPrimary,
                        focusedContainerColor = palette.inputBg,
                        unfocusedContainerColor = palette.inputBg,
                        focusedBorderColor = palette.accentBlue,
                        unfocusedBorderColor = palette.specularEnd
                    )
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row {
                        // Apagar appears only when credentials are stored. ForgetCredentialsAction
                        // returns the click lambda and receives the saved-copy, flag and dialog
                        // holders.
                        if (hasSavedCreds.value) {
                            TextButton(onClick = ForgetCredentialsAction(context, savedCpfState, savedPasswordState, hasSavedCreds, showCredentialsDialog)) {
                                Text("Apagar", color = palette.textSecondary)
                            }
                        }
                        TextButton(onClick = { showCredentialsDialog.value = false }) {
                            Text("Cancelar", color = palette.textSecondary)
                        }
                    }
                    // Saves to the device, updates the copies that seed the fields next time and
                    // fills the login.
                    GlassGradientButton(
                        text = "Salvar",
                        onClick = SaveCredentialsAction(context, inputCpfState, inputPasswordState, savedCpfState, savedPasswordState, hasSavedCreds, showCredentialsDialog, webViewState),
                        height = 42.dp
                    )
                }
            }
        }
    }

    // Return to Report Dialog
    if (showReturnToReportDialog) {
        // importCurrentNfcePage sets its return-dialog holder to true after a successful
        // single-receipt import, which opens this dialog; Cancelar just closes it.
        GlassDialog(
            onDismiss = { showReturnToReportDialog = false },
            icon = Icons.Default.CheckCircle,
            iconTint = palette.accentGreen,
            title = "Compra Salva com Sucesso!"
        ) {
            Text(
                text = "Deseja retornar agora para a tela anterior com o filtro e a lista de notas já preenchidos?",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.TextButton(onClick = { showReturnToReportDialog = false }) {
                    Text("Cancelar", color = palette.textPrimary)
                }
                Spacer(Modifier.width(8.dp))
                // Steps the main WebView one entry back in its history, when it has one.
                GlassGradientButton(
                    text = "Voltar ao Relatório",
                    onClick = ReturnToReportAction(showReturnToReportDialogState, webViewState),
                    height = 42.dp
                )
            }
        }
    }

    // Popup browser (overlay)
    if (popupWebView != null) {
        // usePlatformDefaultWidth = false lets the overlay span the full screen width. Dismissing
        // it destroys the popup WebView and clears the holder, which removes this Dialog.
        androidx.compose.ui.window.Dialog(
            onDismissRequest = {
                popupWebView?.destroy()
                popupWebView = null
            },
            properties = androidx.compose.ui.window.DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // Back inside the overlay window is caught here and does the same teardown as
            // dismissal.
            BackHandler {
                popupWebView?.destroy()
                popupWebView = null
            }
            AmbientGlassBackground {
                // NfGoianaPopupContent returns a lambda that is invoked with the background's
                // content receiver. It gets the popup holder, the single-receipt script, the scope
                // and the view model.
                NfGoianaPopupContent(
                    popupWebView = popupWebViewState,
                    extractSingleNfceScript = extractSingleNfceScript,
                    scope = scope,
                    viewModel = viewModel,
                    context = context
                ).invoke(this)
            }
        }
    }
}

/**
 * Preenche o CPF e a Senha salvos nos campos de login da página atual do WebView
 * (incluindo iframes acessíveis), sem clicar no botão de login.
 * Sem credenciais salvas, apenas ativa o estado recebido em [showCredentialsDialog].
 */
internal fun autofillCredentials(
    context: Context,
    showCredentialsDialog: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>
) {
    // Both CPF forms are read. The script tries the formatted one first and falls back to the raw
    // digits when a field mask leaves fewer than five characters.
    val cpf = NfGoianaAuthHelper.getRawCpf(context)
    val cpfFormatted = NfGoianaAuthHelper.getFormattedCpf(context)
    val senha = NfGoianaAuthHelper.getSavedPassword(context)

    // With no CPF or no password there is nothing to fill, so the credential dialog is opened
    // instead and the WebView is not touched.
    if (cpf.isBlank() || senha.isBlank()) {
        showCredentialsDialog.writeFlag(true)
        return
    }

    // Escapa barras, aspas simples e quebras de linha para embutir os valores em strings JS
    fun jsString(value: String) =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    // Values go inside single-quoted JS strings through jsString, which escapes backslashes first
    // so the ones it adds for quotes and line breaks are not doubled: a'b becomes a\'b. The script
    // searches the page and reachable iframes for a password input. It takes a CPF field by name,
    // id, placeholder or label, else the last plain input in the enclosing form or container. It
    // sets values through the prototype setter, fires input, change and key events, blurs both
    // fields after 50 ms and returns whether it filled them.
    val jsAutofill = """
        (function() {
            var rawCpf = '${jsString(cpf)}';
            var fmtCpf = '${jsString(cpfFormatted)}';
            var pass = '${jsString(senha)}';

            var allDocs = [document];
            var iframes = document.querySelectorAll('iframe');
            iframes.forEach(function(ifr) {
                try {
                    var doc = ifr.contentDocument || ifr.contentWindow.document;
                    if (doc) allDocs.push(doc);
                } catch(e) {}
            });

            function setNativeValue(element, val) {
                if (!element) return;
                element.focus();
                var proto = window.HTMLInputElement.prototype;
                var desc = Object.getOwnPropertyDescriptor(proto, 'value');
                if (desc && desc.set) {
                    desc.set.call(element, val);
                } else {
                    element.value = val;
                }
                element.dispatchEvent(new Event('input', { bubbles: true }));
                element.dispatchEvent(new Event('change', { bubbles: true }));
                element.dispatchEvent(new KeyboardEvent('keydown', { bubbles: true, key: '1' }));
                element.dispatchEvent(new KeyboardEvent('keyup', { bubbles: true, key: '1' }));
            }

            var filled = false;
            for (var d = 0; d < allDocs.length; d++) {
                var doc = allDocs[d];
                var passInput = doc.querySelector('input[type="password"]');
                if (passInput) {
                    // Busca campo de CPF pelo nome/placeholder/id ou pelo campo imediatamente antes da senha
                    var cpfInput = doc.querySelector('input[name*="cpf" i], input[id*="cpf" i], input[placeholder*="cpf" i], input[aria-label*="cpf" i]');
                    if (!cpfInput) {
                        var form = passInput.closest('form') || (passInput.parentElement ? passInput.parentElement.parentElement : doc.body);
                        var inputs = Array.from(form.querySelectorAll('input:not([type="hidden"]):not([type="password"]):not([type="submit"]):not([type="button"]):not([type="checkbox"])'));
                        if (inputs.length > 0) {
                            cpfInput = inputs[inputs.length - 1];
                        }
                    }

                    if (cpfInput) {
                        setNativeValue(cpfInput, fmtCpf);
                        if (!cpfInput.value || cpfInput.value.length < 5) {
                            setNativeValue(cpfInput, rawCpf);
                        }
                        setNativeValue(passInput, pass);

                        setTimeout(function() {
                            cpfInput.dispatchEvent(new Event('blur', { bubbles: true }));
                            passInput.dispatchEvent(new Event('blur', { bubbles: true }));
                        }, 50);

                        filled = true;
                        break;
                    }
                }
            }
            return filled;
        })();
    """.trimIndent()

    // The script's boolean arrives as the text true or false, and a quoted "true" is accepted too.
    // Any other result gives the not-found toast. Without a WebView nothing runs and no toast
    // appears.
    webViewRef.readWebView()?.evaluateJavascript(jsAutofill) { res ->
        if (res == "true" || res == "\"true\"") {
            Toast.makeText(context, "CPF e Senha preenchidos com sucesso!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Campos de login não encontrados nesta tela.", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Limpa cookies, histórico, cache e dados da WebView, zera as notas detectadas e os meses
 * selecionados, sai da visualização de detalhe e recarrega o portal.
 */
internal fun startCleanSession(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    detectedNotes: androidx.compose.runtime.snapshots.SnapshotStateList<NfGoianaNote>,
    selectedMonths: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    context: Context,
    webViewRef: MutableState<WebView?>,
    isDetailView: MutableState<Boolean>,
    detailUrl: MutableState<String>
) {
    // Runs on the main dispatcher because the WebView, WebStorage and CookieManager calls here
    // belong on the UI thread.
    coroutineScope.launch(Dispatchers.Main) {
        try {
            webViewRef.readWebView()?.stopLoading()
            webViewRef.readWebView()?.clearHistory()
            // clearCache(true) also removes the disk cache files, not only the in-memory cache.
            webViewRef.readWebView()?.clearCache(true)
            webViewRef.readWebView()?.clearFormData()
            WebStorage.getInstance().deleteAllData()
            val cookieManager = CookieManager.getInstance()
            // Cookie removal is asynchronous, so the portal is reloaded only in its callback,
            // after flush has written the emptied cookie store. Loading earlier could still send
            // the old session cookies.
            cookieManager.removeAllCookies {
                cookieManager.flush()
                webViewRef.readWebView()?.loadUrl("https://nfgoiana.economia.go.gov.br/")
            }
            // These resets run right away, without waiting for the cookie callback.
            detectedNotes.clear()
            selectedMonths.clear()
            isDetailView.writeFlag(false)
            // An empty URL resets the key of the detail-URL effect without loading anything, so
            // the same receipt link can be opened again later.
            detailUrl.value = ""
            Toast.makeText(context, "Sessão reiniciada e cache limpo!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Failures are only logged; a failure before the toast means no toast is shown.
            e.printStackTrace()
        }
    }
}

/**
 * Shorthand reader and writer for the holders passed into these top-level helpers.
 */
private fun MutableState<WebView?>.readWebView(): WebView? {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag(value: Boolean) {
        this.value = value
    }

/**
 * Turns the JSON from the single-receipt script into ShoppingItem rows and one
 * NfceExtractionResult, then imports it through the view model and shows the outcome.
 * onSuccessAction runs only when the view model returns a non-null count.
 */
internal fun processNfceExtraction(
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: ShoppingViewModel,
    context: Context,
    jsonResult: String?,
    onSuccessAction: () -> Unit
) {
    // evaluateJavascript reports a script that returned nothing as the text null. That text, null
    // input and blank input all end the call before any coroutine starts.
    if (jsonResult.isNullOrBlank() || jsonResult == "null") return

    // Parsing and the view-model import run on the IO dispatcher, off the main thread.
    scope.launch(Dispatchers.IO) {
        try {
            // Same unwrapping as in runDetection: a quoted JSON string is decoded back to the
            // object text it carries.
            val actualJson = if (jsonResult.startsWith("\"") && jsonResult.endsWith("\"")) {
                org.json.JSONTokener(jsonResult).nextValue().toString()
            } else {
                jsonResult
            }

            val jsonObj = org.json.JSONObject(actualJson)
            // A result without an items array is treated like an empty one and ends with the
            // no-items toast.
            val itemsArray = jsonObj.optJSONArray("items") ?: org.json.JSONArray()

            if (itemsArray.length() == 0) {
                withContext(Dispatchers.Main) {
                    showNoItemsMessage(context)
                }
                return@launch
            }

            val parsedItems = mutableListOf<com.valtara.appmercado.data.local.entity.ShoppingItem>()
            for (i in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(i)
                // Names are trimmed and upper-cased with Brazilian-Portuguese rules before
                // categorising, so the category guess always sees upper-case text.
                val name = itemObj.optString("name", "PRODUTO").trim().uppercase(java.util.Locale("pt", "BR"))
                // The script already rounds quantities to whole numbers of at least 1 and spreads
                // a fractional line's total over that count. For example, 0.35 kg totalling 10,50
                // gives quantity 1 at 10.50, and 2.6 units totalling 13,00 give quantity 3 at
                // about 4.33. optInt defaults to 1 only when the key is missing.
                val quantity = itemObj.optInt("quantity", 1)
                val unitPrice = itemObj.optDouble("unitPrice", 0.0)

                // Auto-categorize using CategoryHelper
                val category = com.valtara.appmercado.utils.CategoryHelper.guessCategory(name)

                parsedItems.add(
                    com.valtara.appmercado.data.local.entity.ShoppingItem(
                        sessionId = 0L,
                        name = name,
                        quantity = quantity,
                        unitPrice = unitPrice,
                        isChecked = true,
                        category = category
                    )
                )
            }

            val emissionDateStr = jsonObj.optString("emissionDate", "")
            val parsedDate = try {
                // The emission date is read as dd/MM/yyyy. A blank or malformed value throws, and
                // the import is dated now instead.
                val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
                sdf.parse(emissionDateStr)?.time ?: System.currentTimeMillis()
            } catch (_: Exception) {
                System.currentTimeMillis()
            }
            val monthYear = java.text.SimpleDateFormat("MM/yyyy", java.util.Locale.getDefault()).format(java.util.Date(parsedDate))

            // Computed from the rows first as a fallback: 2 × 3.50 plus 1 × 4.00 gives 11.00.
            var totalAmount = parsedItems.sumOf { it.quantity * it.unitPrice }
            val establishmentName = jsonObj.optString("establishmentName", "ESTABELECIMENTO")
                .ifBlank { "ESTABELECIMENTO" }
                .trim()
                .uppercase(java.util.Locale("pt", "BR"))
            // The script's totalAmount starts at 0 and is overwritten only when a payment-total
            // label matches, so a missed match yields 0 and the item sum above is kept. Any
            // positive declared total wins over the sum. The discount defaults to 0.0 when absent.
            val declaredTotal = jsonObj.optDouble("totalAmount", totalAmount)
            val discountAmount = jsonObj.optDouble("discountAmount", 0.0)
            totalAmount = if (declaredTotal > 0.0) declaredTotal else totalAmount

            val parsedResult = com.valtara.appmercado.data.remote.NfceExtractionResult(
                items = parsedItems,
                timestampMillis = parsedDate,
                establishmentName = establishmentName,
                discountAmount = discountAmount,
                totalAmount = totalAmount
            )

            // A null count is reported below as a receipt imported before; any non-null value
            // counts as a new import.
            val importedCount = viewModel.importParsedNfce(parsedResult)

            // The toasts and onSuccessAction touch UI state, so they run back on the main
            // dispatcher.
            withContext(Dispatchers.Main) {
                showImportResult(importedCount, context, establishmentName, parsedItems, onSuccessAction)
            }
        } catch (e: Exception) {
            // Malformed JSON or a failing import is only logged; no toast appears and
            // onSuccessAction is not called.
            e.printStackTrace()
        }
    }
}

/**
 * Works out the receipt address for a Doc Fiscal click. If the item text holds a link it is used;
 * otherwise the page text is searched for an access key. A resolved address is published to
 * urlInputState after the row is tinted.
 */
internal fun handleDocFiscalClick(
    currentWebViewState: MutableState<WebView?>,
    urlInputState: MutableState<String>,
    item: String,
    pageText: String,
    rowIndex: Int
) {
    var url = item.trim()
    if (url.isBlank() && pageText.isNotBlank()) {
        // Matches a standalone run of 44 digits, where the first alternative also requires it to
        // begin with 52. The first match is placed as chaveAcesso in the portal's full-query
        // address.
        val regex = Regex("\\b(52\\d{42})\\b|\\b\\d{44}\\b")
        val matchResult = regex.find(pageText)
        if (matchResult != null) {
            val chaveId = matchResult.value
            url = "https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfce/render/xml-consulta-completa?chaveAcesso=$chaveId"
        }
    }

    // With neither a link nor a key found, nothing is marked or written.
    if (url.isNotBlank()) {
        // Relative links are joined to the portal host. One starting with a slash is appended
        // directly and any other gets a slash in between, so both forms end with exactly one
        // separator.
        if (!url.startsWith("http")) {
            url = if (url.startsWith("/")) {
                "https://nfeweb.sefaz.go.gov.br$url"
            } else {
                "https://nfeweb.sefaz.go.gov.br/$url"
            }
        }
        // A negative row index means no table row is tied to the click, so no row is marked.
        if (rowIndex >= 0) {
            markRowSaved(currentWebViewState, rowIndex)
        }
        writeUrl(urlInputState, url)
    }
}

// Runs the extraction script in the loaded page and imports the JSON it returns.
internal fun importCurrentNfcePage(
    extractionScript: String,
    isViewingNfceDetail: MutableState<Boolean>,
    webViewState: MutableState<WebView?>,
    showReturnToReportDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    viewModel: ShoppingViewModel,
    context: Context
) {
    // Only an NFC-e detail page has items to extract; on any other page the call is skipped.
    if (readFlag(isViewingNfceDetail)) {
        // The extraction result goes to processNfceExtraction, whose success callback raises the
        // return-to-report dialog only after a new import.
        webViewState.readWebView()?.evaluateJavascript(extractionScript) { result ->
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

/**
 * onSuccessAction runs before the success toast and only for a non-null count. A null count shows
 * the already-imported message instead.
 */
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
            val cookies = cookieManager.getCookie(url) ?: ""

            val jsoupDoc = org.jsoup.Jsoup.connect(url)
                .header("Cookie", cookies)
                .userAgent("Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                .timeout(25000)
                .get()

            val rawHtml = jsoupDoc.outerHtml()
            val goParser = com.valtara.appmercado.data.remote.NfceGoParser()
            val parsedResult = goParser.parseFromHtml(rawHtml)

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

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeUrl(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Marks an imported row in the page. Every table's row at that index gets a green tint and, when
 * it has more than four cells, its fifth cell shows a saved label. The index counts rows per
 * table, matching the index the hook script records. Being an Int, it can be spliced into the
 * script text without escaping.
 */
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
    // No result callback is requested, and nothing happens without a WebView.
    state.readWebView()?.evaluateJavascript(js, null)
}
