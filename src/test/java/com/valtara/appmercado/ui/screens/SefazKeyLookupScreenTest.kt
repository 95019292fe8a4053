/*
 * Tests, under Robolectric, the screen that looks up a receipt by its 44-digit access key on the
 * SEFAZ site inside a WebView. The key reaches the text field from the clipboard, from typing or
 * from a scanner result. Imports are driven by finding the WebView in the activity's view tree,
 * finishing its page load by hand and passing the extraction script's result to the
 * evaluateJavascript callback. Imported ids are gathered through onSessionImported, and the stored
 * session is read back from the in-memory database.
 */
package com.valtara.appmercado.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.client.android.Intents
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SefazKeyLookupScreenTest {
    /**
     * An activity-backed rule, so tests can reach the window's view tree and the activity's
     * started intents.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private val imported = mutableListOf<Long>()
    /**
     * The key has 44 digits; the fill test types all but the last one first.
     */
    private val key = "52240812345678000190650010000123451234567890"


    private fun open() = compose.setContent {
        // Each call builds a fresh view model on the test's shared repository.
        SefazKeyLookupScreen(ShoppingViewModel(repository, GoogleAuthManager(context)), onBack = {}, onSessionImported = { imported += it })
    }

    /**
     * Depth-first search of the view tree that returns the first WebView met, or null.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::findWebView)

    /** Finishes a page load as the WebView would and hands back [pageResult] as extractScript's value. */
    private fun pageReturns(pageResult: String) {
        val view = findWebView(compose.activity.window.decorView)!!
        val webView = shadowOf(view)
        assertEquals("https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfe/consulta-completa", webView.lastLoadedUrl)
        // onPageFinished makes the screen run its extraction script, whose text is then checked
        // for the part that copies the XML into the result.
        webView.webViewClient.onPageFinished(view, webView.lastLoadedUrl)
        assertTrue(webView.lastEvaluatedJavascript.contains("result.xmlContent = text"))
        // evaluateJavascript hands string values back JSON-encoded, so the page result is quoted
        // as a real page would return it.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(pageResult))
    }

    /** The import ends on the main looper, which the test thread runs. */
    private fun awaitImport() = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); imported.isNotEmpty() }

    private fun storedSession() = runBlocking {
        // single() fails unless exactly one session is stored, which the duplicate check below
        // relies on.
        val session = repository.getAllSessionsDirect().single()
        // Each item is rendered as quantity, name and unit price, e.g. "2 ARROZ TIPO 1 25.9".
        session to repository.getItemsBySession(session.id).first().map { "${it.quantity} ${it.name} ${it.unitPrice}" }
    }

    @Test fun clipboardQrUrlGivesItsKey() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The field must end up holding only the key, taken from the p parameter of a QR URL left
        // on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText("qr", "https://nfeweb.sefaz.go.gov.br/nfce/qrcode?p=$key|2|1|1|ABC123"))
        open()
        compose.onNode(hasSetTextAction()).assert(hasText(key))
    }

    @Test fun fillActsOnlyOnA44DigitKey() {
        open()
        compose.onNode(hasSetTextAction()).performTextInput(key.dropLast(1))
        // With 43 digits the button is disabled, and clicking it evaluates no script.
        compose.onNodeWithText("Preencher na SEFAZ").assertIsNotEnabled().performClick()
        val webView = shadowOf(findWebView(compose.activity.window.decorView)!!)
        assertNull(webView.lastEvaluatedJavascript)

        compose.onNode(hasSetTextAction()).performTextInput(key.takeLast(1))
        compose.onNodeWithText("Preencher na SEFAZ").assertIsEnabled().performClick()
        // The 44th digit enables the button, and the script then carries the key as a string
        // literal.
        assertTrue(webView.lastEvaluatedJavascript.contains("var key = '$key'"))
    }

    @Test fun scanResultFillsTheField() {
        open()
        compose.onNodeWithContentDescription("Escanear Código").performClick()
        val activity = shadowOf(compose.activity)
        // The scan button starts an activity for result; its intent is answered with the key as
        // the scanner's result extra.
        val scan = activity.nextStartedActivityForResult
        activity.receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, key))
        compose.onNode(hasSetTextAction()).assert(hasText(key))
    }

    @Test fun itemsJsonImportsSessionAndSameReceiptIsRefused() {
        val page = """{"establishmentName":"Supermercado Exemplo","emissionDate":"19/08/2024","totalAmount":56.0,
            "discountAmount":1.15,"xmlContent":"","items":[{"name":"Arroz Tipo 1","quantity":2,"unitPrice":25.9,"total":51.8},
            {"name":"Banana Prata","quantity":1,"unitPrice":6.99,"total":5.35}]}"""
        open()
        pageReturns(page)
        awaitImport()
        val (session, items) = storedSession()
        assertEquals(listOf(session.id), imported)
        assertEquals("SUPERMERCADO EXEMPLO", session.establishmentName)
        // Establishment and item names are stored in upper case, while quantities and unit prices
        // keep the page's values.
        assertEquals(listOf("2 ARROZ TIPO 1 25.9", "1 BANANA PRATA 6.99"), items)

        pageReturns(page)
        // A second load of the same receipt must add nothing. The sleep and idle give a refused
        // import time to post, then the count and the stored session are checked as unchanged.
        Thread.sleep(500) // the refusal posts nothing to wait for
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, imported.size)
        assertEquals(session, storedSession().first)
    }

    @Test fun xmlContentImportsSession() {
        open()
        // An empty item list with XML content makes the import read the invoice XML: xNome gives
        // the name, qCom 3.0000 the quantity 3 and vUnCom the price 17.5.
        pageReturns(JSONObject().put("items", org.json.JSONArray()).put("xmlContent", """<nfeProc><NFe><infNFe>
            <ide><dhEmi>2024-08-19T14:33:10-03:00</dhEmi></ide><emit><xNome>Mercado Xml</xNome></emit>
            <det nItem="1"><prod><xProd>Cafe 500g</xProd><qCom>3.0000</qCom><vUnCom>17.50</vUnCom><vProd>52.50</vProd></prod></det>
            <total><ICMSTot><vDesc>0.00</vDesc><vNF>52.50</vNF></ICMSTot></total></infNFe></NFe></nfeProc>""").toString())
        awaitImport()
        val (session, items) = storedSession()
        assertEquals(listOf(session.id), imported)
        assertEquals("MERCADO XML", session.establishmentName)
        assertEquals(listOf("3 CAFE 500G 17.5"), items)
    }
}
