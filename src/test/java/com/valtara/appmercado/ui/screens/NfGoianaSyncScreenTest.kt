/*
 * Drives `NfGoianaSyncScreen` inside a real activity, so its WebViews are part of the window's
 * view tree and can be found by walking it. Robolectric shadows stand in for the portal. Tests
 * read the last script evaluated, answer its callback with JSON, or call the WebViewClient and
 * WebChromeClient hooks directly. The screen writes into an in-memory Room database, and
 * `sessions()` reads it back synchronously.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.NfGoianaAuthHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The portal isn't rebuilt and Robolectric's WebView runs no script, so each page script's
 * callback is handed the JSON that script returns (quoted, as evaluateJavascript delivers it).
 */
@RunWith(AndroidJUnit4::class)
class NfGoianaSyncScreenTest {
    /**
     * An activity-backed rule exposes `compose.activity`, whose decor view `portal` searches for
     * the WebView.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * `allowMainThreadQueries` lets the `runBlocking` reads in the tests query Room on the test's
     * main thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())

    @Before fun open() {
        val viewModel = ShoppingViewModel(repository, GoogleAuthManager(context))
        compose.setContent { NfGoianaSyncScreen(viewModel, onBack = {}) }
    }


    /**
     * Depth-first walk that returns the first WebView found in child order, or null if the subtree
     * has none.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * Searched again on every access; `!!` fails if the screen has not yet composed its WebView.
     */
    private val portal get() = find(compose.activity.window.decorView)!!

    /**
     * Completes the latest `evaluateJavascript` call. The JSON is quoted first, because
     * evaluateJavascript hands over a JSON-encoded string: {"a":1} arrives as "{\"a\":1}".
     */
    private fun answer(webView: WebView, json: String) = compose.runOnIdle {
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(json))
    }

    /** Idles the main looper between checks, where the screen's coroutines hand their results back. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    /**
     * Waits until at least one node shows this text.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun sessions() = runBlocking { repository.getAllSessionsDirect() }

    /**
     * Saving with only a CPF is refused and stores nothing. The password " it's " is stored
     * trimmed as "it's". The fill script receives the CPF both as digits only and in its formatted
     * form, with the apostrophe escaped for a single-quoted JavaScript string. The key icon's
     * Apagar then removes the credentials.
     */
    @Test fun credentialsAreSavedFilledIntoTheLoginAndForgotten() {
        compose.onNodeWithText("Lembrar Login").performClick()
        compose.onNodeWithText("CPF").performTextInput("123.456.789-01")
        compose.onNodeWithText("Salvar").performClick()
        assertEquals("Preencha o CPF e a Senha.", ShadowToast.getTextOfLatestToast())
        assertFalse(NfGoianaAuthHelper.hasCredentials(context))

        compose.onNodeWithText("Senha").performTextInput(" it's ")
        compose.onNodeWithText("Salvar").performClick()
        assertEquals("it's", NfGoianaAuthHelper.getSavedPassword(context))
        compose.onNodeWithText("Preencher Login").performClick()
        val script = shadowOf(portal).lastEvaluatedJavascript
        assertTrue(script.contains("var rawCpf = '12345678901';"))
        assertTrue(script.contains("var fmtCpf = '123.456.789-01';"))
        assertTrue(script.contains("var pass = 'it\\'s';"))

        compose.onNodeWithContentDescription("Lembrar Credenciais").performClick()
        compose.onNodeWithText("Apagar").performClick()
        assertFalse(NfGoianaAuthHelper.hasCredentials(context))
        compose.onNodeWithText("Lembrar Login").assertExists()
    }

    /**
     * Two of the three notes fall in March and one in April, and the offer is to import two of
     * them. The loop runs the import twice: the first run stores both March notes and the second
     * finds them already there. "R$ 1.234,50" is read with a dot for thousands and a comma for
     * decimals, giving 1234.5.
     */
    @Test fun detectedNotesOfOneMonthAreStoredOnce() {
        val notes = """[
            {"index":1,"numero":"1001","estabelecimento":"MERCADO A","emissao":"05/03/2024","valorText":"R$ 1.234,50"},
            {"index":2,"numero":"1002","estabelecimento":"MERCADO B","emissao":"20/03/2024","valorText":"R$ 45,00"},
            {"index":3,"numero":"1003","estabelecimento":"MERCADO A","emissao":"02/04/2024","valorText":"R$ 10,00"}]"""
        for (summary in listOf("2 compras foram sincronizadas com sucesso!", "As compras selecionadas já estavam cadastradas no aplicativo.")) {
            compose.onNodeWithContentDescription("Detectar e Importar").performClick()
            answer(portal, notes)
            compose.onNodeWithText("04/2024").assertExists()
            compose.onNodeWithText("Importar 2 Notas Selecionadas").performClick()
            waitForText(summary)
            compose.onNodeWithText("Concluir e Ver Listas").performClick()
        }
        // Sorted by timestamp, the note of 05/03 comes before that of 20/03.
        val stored = sessions().sortedBy { it.timestamp }
        assertEquals(listOf("MERCADO A" to 1234.5, "MERCADO B" to 45.0), stored.map { it.establishmentName to it.totalAmount })
        assertTrue(stored.all { it.monthYear == "03/2024" && it.isImported })
    }

    /**
     * Finishing a page load on the detail URL shows the save button. The saved purchase and its
     * items are stored with names in upper case. A second save of the same note from a popup
     * window is refused, and the database still holds one session.
     */
    @Test fun nfceItemsAreImportedOnceThroughTheDockAndThePopup() {
        val nfce = """{"establishmentName":"Supermercado Exemplo","emissionDate":"19/08/2024","totalAmount":57.15,"discountAmount":0,
            "items":[{"name":"arroz tipo 1","quantity":2,"unitPrice":25.9,"total":51.8},{"name":"banana prata","quantity":1,"unitPrice":5.35,"total":5.35}]}"""
        val detailUrl = "https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfce/render/xml-consulta-completa?chaveAcesso=52"
        val webView = portal
        // Robolectric loads no page, so the page-finished hook is called directly with the detail
        // URL.
        compose.runOnIdle { shadowOf(webView).webViewClient.onPageFinished(webView, detailUrl) }
        compose.onNodeWithText("Salvar Compra com Itens").performClick()
        answer(webView, nfce)
        waitForText("Compra Salva com Sucesso!")
        val session = sessions().single()
        assertEquals("SUPERMERCADO EXEMPLO" to 57.15, session.establishmentName to session.totalAmount)
        val items = runBlocking { repository.getItemsBySession(session.id).first() }
        assertEquals(listOf("ARROZ TIPO 1" to 2, "BANANA PRATA" to 1), items.map { it.name to it.quantity }.sortedBy { it.first })

        // With `canGoBack` true, `Voltar ao Relatório` must call `goBack` exactly once.
        shadowOf(webView).setCanGoBack(true)
        compose.onNodeWithText("Voltar ao Relatório").performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // The portal opens the same note in a new window, whose "Salvar" refuses it.
        val transport = webView.WebViewTransport()
        compose.runOnIdle {
            // The message carries the transport; the screen is expected to put its new popup
            // WebView into it, which `transport.webView!!` then reads.
            shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
                Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport })
        }
        compose.onNodeWithText("Salvar").performClick()
        answer(transport.webView!!, nfce)
        waitFor { ShadowToast.getTextOfLatestToast() == "Esta nota já foi importada anteriormente!" }
        assertEquals(1, sessions().size)
    }

    /**
     * The client takes over the receipt link and returns true. The URL then loads in a WebView
     * inside a dialog, and that WebView never allows mixed content.
     */
    @Test fun aReceiptLinkOpensInAPopupThatLoadsNoPlainHttpContent() {
        val url = Uri.parse("https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfce/danfeNFCe?p=52")
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        compose.runOnIdle { assertTrue(shadowOf(portal).webViewClient.shouldOverrideUrlLoading(portal, request)) }
        // The dialog is created asynchronously, so the test waits until one exists and holds a
        // WebView.
        waitFor { ShadowDialog.getLatestDialog()?.window?.decorView?.let(::find) != null }
        val popup = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals(url.toString(), shadowOf(popup).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, popup.settings.mixedContentMode)
    }

    /**
     * The page's bridge is registered under "SomaAiBridge". A relative link passed to
     * `onDocFiscalClick` is loaded against the portal's host.
     */
    @Test fun docFiscalClickWithALinkOpensTheDetailUrl() {
        val bridge = shadowOf(portal).getJavascriptInterface("SomaAiBridge") as DocFiscalBridge
        bridge.onDocFiscalClick("/nfeweb/sites/nfce/render/xml-consulta-completa?chaveAcesso=52", "", 2)
        waitFor { shadowOf(portal).lastLoadedUrl == "https://nfeweb.sefaz.go.gov.br/nfeweb/sites/nfce/render/xml-consulta-completa?chaveAcesso=52" }
    }
}
