/*
 * Tests NfceGoParser on three inputs: a receipt page fetched from a local SefazNfceServer through
 * its QR code URL, raw receipt HTML, and the XML of an NF-e. Each test compares the parsed items,
 * establishment name, emission time, discount and total with values worked out from the input.
 */
package com.valtara.appmercado.data.remote

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.utils.CategoryHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.jsoup.HttpStatusException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import stubs.sefaz.NfceReceipt
import stubs.sefaz.SefazNfceServer

@RunWith(AndroidJUnit4::class)
class NfceGoParserTest {
    private val parser = NfceGoParser()

    /**
     * Builds an expected item in the shape the parser returns it: session id 0, checked, and the
     * category CategoryHelper guesses from the name.
     */
    private fun item(name: String, quantity: Int, unitPrice: Double) =
        ShoppingItem(sessionId = 0L, name = name, quantity = quantity, unitPrice = unitPrice, isChecked = true,
            category = CategoryHelper.guessCategory(name))

    /**
     * Parses in the default locale and time zone, so the expected time is the receipt's wall-clock
     * time read the same way as the parser reads it.
     */
    private fun time(pattern: String, text: String) = SimpleDateFormat(pattern, Locale.getDefault()).parse(text)!!.time

    @Test
    fun receiptPageAtItsQrUrlIsFetchedAndParsedAndAnUnknownKeyFails() = runBlocking {
        SefazNfceServer().use { server ->
            val key = "52240812345678000190650010000123451000123456"
            val url = server.add(NfceReceipt(key, "Supermercado Exemplo Ltda", emittedAt = "19/08/2024 14:33:10", discount = 1.15,
                items = listOf(NfceReceipt.Item("ARROZ TIPO 1 5KG", 2.0, 25.90), NfceReceipt.Item("BANANA PRATA KG", 0.765, 6.99, "KG"))))
            // The access key is read back out of the QR URL the server built for it.
            assertEquals(key, NfceGoParser.extractAccessKey(url))

            val result = parser.parseFromUrl(url)
            // A weighed item becomes quantity 1, priced at its line total rounded to cents: 0.765
            // × 6.99 = 5.347…, so 5.35.
            assertEquals(listOf(item("ARROZ TIPO 1 5KG", 2, 25.90), item("BANANA PRATA KG", 1, 5.35)), result.items)
            assertEquals("SUPERMERCADO EXEMPLO LTDA", result.establishmentName)
            assertEquals(time("dd/MM/yyyy HH:mm:ss", "19/08/2024 14:33:10"), result.timestampMillis)
            assertEquals(1.15, result.discountAmount, 1e-9)
            // The total is the items' sum less the discount: 51.80 + 5.35 − 1.15 = 56.00.
            assertEquals(56.0, result.totalAmount, 1e-9)

            // Changing the key's last digit gives a URL the server doesn't know, and its 404
            // reaches the caller as jsoup's HttpStatusException.
            val unknown = server.qrUrl(key.dropLast(1) + "7")
            assertEquals(404, assertThrows(HttpStatusException::class.java) { runBlocking { parser.parseFromUrl(unknown) } }.statusCode)
        }
    }

    @Test
    fun pageRowsOfOneProductMergeAndAPaymentBelowTheSumBecomesTheDiscount() {
        // Builds one item row as the parser reads it: the name, the quantity after "Qtde.:" and
        // the line total in Brazilian number format.
        val row = { name: String, qty: String, total: String ->
            """<tr id="Item"><td><span class="txtTit">$name</span> <span class="Rqtd">Qtde.:$qty</span></td><td>Vl. Total <span class="valor">$total</span></td></tr>"""
        }
        val result = parser.parseFromHtml("""<html><body><div class="txtCenter"><h4>Padaria Sol</h4></div><table>
            ${row("pão francês", "0,5", "2,00")}${row("Café 500g", "1", "10,00")}${row("pão francês", "1", "3,00")}</table>
            <div class="linhaTotal">Total a pagar: <span class="valor">14,00</span></div><p>Emissão 05/03/2024 10:20</p></body></html>""")
        // The two rows with the same name merge into one item of quantity 2, with the 5.00 total
        // spread as 2.50 each. Names are upper-cased and keep their accents.
        assertEquals(listOf(item("PÃO FRANCÊS", 2, 2.5), item("CAFÉ 500G", 1, 10.0)), result.items)
        assertEquals("PADARIA SOL", result.establishmentName)
        assertEquals(time("dd/MM/yyyy HH:mm", "05/03/2024 10:20"), result.timestampMillis)
        // The 14.00 to pay is below the items' 15.00, so the 1.00 gap becomes the discount.
        assertEquals(1.0, result.discountAmount, 1e-9)
        assertEquals(14.0, result.totalAmount, 1e-9)

        // Dots are thousands separators here: 1.250,00 reads as 1250.00, and 1250.00 − 1234.56 =
        // 15.44 becomes the discount.
        val large = parser.parseFromHtml("""<html><body><table>${row("tv 50", "1", "1.250,00")}</table><p>Valor a pagar R$: 1.234,56</p></body></html>""")
        assertEquals(1234.56, large.totalAmount, 1e-9)
        assertEquals(15.44, large.discountAmount, 1e-9)
    }

    @Test
    fun xmlReceiptGivesItsItemsAndFallsBackToTheSumLessTheDiscount() {
        val result = parser.parseFromXml("""<nfeProc><NFe><infNFe><ide><dhEmi>2024-08-19T14:33:10-03:00</dhEmi></ide>
            <emit><xNome>Supermercado Exemplo Ltda</xNome></emit>
            <det nItem="1"><prod><xProd>Arroz tipo 1 5kg</xProd><qCom>2.0000</qCom><vUnCom>25.90</vUnCom><vProd>51.80</vProd><vDesc>0.40</vDesc></prod></det>
            <det nItem="2"><prod><xProd>BANANA PRATA KG</xProd><qCom>0.7650</qCom><vUnCom>0</vUnCom><vProd>5.35</vProd></prod></det>
            <total><ICMSTot><vDesc>1.00</vDesc></ICMSTot></total></infNFe></NFe></nfeProc>""")
        // The banana's unit price of 0 gives way to quantity 1 at its vProd of 5.35.
        assertEquals(listOf(item("ARROZ TIPO 1 5KG", 2, 25.90), item("BANANA PRATA KG", 1, 5.35)), result.items)
        assertEquals("SUPERMERCADO EXEMPLO LTDA", result.establishmentName)
        // The expected time leaves out the -03:00 offset, so the emission time is taken as local
        // wall-clock time.
        assertEquals(time("yyyy-MM-dd'T'HH:mm:ss", "2024-08-19T14:33:10"), result.timestampMillis)
        // The discount comes from ICMSTot's 1.00, not from the item's 0.40. The XML has no total,
        // so the total is 51.80 + 5.35 − 1.00 = 56.15.
        assertEquals(1.0, result.discountAmount, 1e-9)
        assertEquals(56.15, result.totalAmount, 1e-9)
    }
}
