// STAND-IN: a small replacement for the SEFAZ GO NFC-e consumer page that a receipt's QR code
// points at (the real site can't be had here). A JDK HTTP server on 127.0.0.1 that holds receipts,
// added with add() or loaded from a JSON file, and serves each one's page at the path and query a
// QR code carries (/nfeweb/sites/nfce/danfeNFCe?p=<44-digit key>|2|1|1), in the markup that
// NfceGoParser.parseFromHtml reads; an unknown key gets 404.
// Start: mvn -o compile exec:java -Dexec.mainClass=stubs.sefaz.SefazNfceServerKt -Dexec.arguments=stubs/sefaz/receipts.json[,port]
package stubs.sefaz

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jsoup.nodes.Entities

/** One NFC-e receipt; emittedAt is "dd/MM/yyyy HH:mm:ss". */
@Serializable
data class NfceReceipt(
    val accessKey: String,
    val establishmentName: String,
    val cnpj: String = "",
    val emittedAt: String,
    val items: List<Item>,
    val discount: Double = 0.0
) {
    @Serializable
    data class Item(val name: String, val quantity: Double, val unitPrice: Double, val unit: String = "UN")
}

class SefazNfceServer(port: Int = 0) : AutoCloseable {
    private val receipts = ConcurrentHashMap<String, NfceReceipt>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/nfeweb/sites/nfce/") { exchange ->
            try { serve(exchange) } finally { exchange.close() }
        }
        server.start()
    }

    val port: Int get() = server.address.port

    /** Holds the receipt and returns the URL its QR code would carry. */
    fun add(receipt: NfceReceipt): String {
        receipts[receipt.accessKey] = receipt
        return qrUrl(receipt.accessKey)
    }

    /** Loads a JSON array of receipts and returns their QR URLs. */
    fun load(file: File): List<String> =
        Json.decodeFromString<List<NfceReceipt>>(file.readText()).map { add(it) }

    fun qrUrl(accessKey: String) = "http://127.0.0.1:$port/nfeweb/sites/nfce/danfeNFCe?p=$accessKey|2|1|1"

    override fun close() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val query = URLDecoder.decode(exchange.requestURI.rawQuery ?: "", "UTF-8")
        val key = query.split('&').firstOrNull { it.startsWith("p=") }?.removePrefix("p=")?.substringBefore('|')
        val receipt = key?.let { receipts[it] }
        val (status, body) = if (receipt == null) 404 to "<html><body>NFC-e não encontrada</body></html>"
            else 200 to page(receipt)
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun money(value: Double) = String.format(Locale("pt", "BR"), "%.2f", value)

    private fun page(receipt: NfceReceipt): String {
        val totals = receipt.items.map { BigDecimal(it.quantity * it.unitPrice).setScale(2, RoundingMode.HALF_UP).toDouble() }
        val sum = totals.sum()
        val rows = receipt.items.mapIndexed { i, item ->
            val qty = BigDecimal.valueOf(item.quantity).stripTrailingZeros().toPlainString().replace('.', ',')
            """<tr id="Item + ${i + 1}"><td><span class="txtTit">${Entities.escape(item.name)}</span><span class="RCod">(Código: ${i + 1})</span><br>
<span class="Rqtd"><strong>Qtde.:</strong>$qty</span> <span class="RUN"><strong>UN: </strong>${item.unit}</span>
<span class="RvlUnit"><strong>Vl. Unit.:</strong>&nbsp;${money(item.unitPrice)}</span></td>
<td class="txtTit noWrap">Vl. Total<br><span class="valor">${money(totals[i])}</span></td></tr>"""
        }.joinToString("\n")
        return """<html><head><meta charset="utf-8"><title>NFC-e</title></head><body><div id="conteudo">
<div class="txtCenter"><div id="u20" class="txtTopo">${Entities.escape(receipt.establishmentName)}</div>
<div class="text">CNPJ: ${receipt.cnpj}</div></div>
<table id="tabResult">
$rows
</table>
<div id="totalNota">
<div id="linhaTotal"><label>Qtd. total de itens:</label><span class="totalNumb">${receipt.items.size}</span></div>
<div id="linhaTotal"><label>Valor total R$:</label><span class="totalNumb">${money(sum)}</span></div>
<div id="linhaTotal"><label>Descontos R$:</label><span class="totalNumb">${money(receipt.discount)}</span></div>
<div id="linhaTotal" class="linhaShade"><label>Valor a pagar R$:</label><span class="totalNumb txtMax">${money(sum - receipt.discount)}</span></div>
</div>
<div id="infos"><ul><li><strong>Emissão: </strong>${receipt.emittedAt} - Via Consumidor</li>
<li><strong>Chave de acesso: </strong>${receipt.accessKey}</li></ul></div>
</div></body></html>"""
    }
}

fun main(args: Array<String>) {
    val server = SefazNfceServer(args.getOrNull(1)?.toInt() ?: 0)
    server.load(File(args[0])).forEach { println(it) }
    println("SEFAZ GO NFC-e stand-in on 127.0.0.1:${server.port}")
}
