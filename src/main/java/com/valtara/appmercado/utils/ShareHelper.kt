/*
 * Turns a shopping session and its items into a deep link, and turns link data back into them.
 * Encoding runs JSON from kotlinx serialization, then GZIP, then Base64 without line wraps, then
 * URL encoding into the dados query parameter. Decoding reverses the first three steps and expects
 * the caller to have already URL-decoded the text. Decoding also trims and uppercases the
 * establishment and item names. Both methods catch any exception, print it and return null instead
 * of throwing.
 */
package com.valtara.appmercado.utils

import android.util.Base64
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URLEncoder
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ShareHelper {

    fun encodeToDeepLink(session: ShoppingSession, items: List<ShoppingItem>): String? {
        return try {
            val payload = SharePayload(session, items)
            val jsonString = Json.encodeToString(payload)

            val byteArrayOutputStream = ByteArrayOutputStream()

            // `use` closes the writer, which finishes the GZIP stream, so the bytes are read only
            // after this block; reading them earlier would give incomplete data.
            OutputStreamWriter(GZIPOutputStream(byteArrayOutputStream), Charsets.UTF_8).buffered().use { writer ->
                writer.write(jsonString)
            }

            val compressedBytes = byteArrayOutputStream.toByteArray()
            val base64Encoded = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
            // Base64 output can hold '+', '/' and '=', which URL encoding escapes so they survive
            // in the query string.
            val encodedData = URLEncoder.encode(base64Encoded, "UTF-8")

            "mercadoapp://compartilhar?dados=$encodedData"
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun decodeFromData(base64Data: String): Pair<ShoppingSession, List<ShoppingItem>>? {
        return try {
            // base64Data comes from Uri.getQueryParameter, which has already URL-decoded it.
            val compressedBytes = Base64.decode(base64Data, Base64.NO_WRAP)

            val jsonString = InputStreamReader(GZIPInputStream(ByteArrayInputStream(compressedBytes)), Charsets.UTF_8).buffered().use { reader ->
                reader.readText()
            }

            val payload = Json.decodeFromString<SharePayload>(jsonString)
            // A fixed pt-BR locale makes the uppercasing independent of the device's locale.
            val locale = Locale("pt", "BR")

            // A null establishment name stays null; any other value is trimmed and then
            // uppercased.
            val uppercaseSession = payload.session.copy(
                establishmentName = payload.session.establishmentName?.trim()?.uppercase(locale)
            )
            val uppercaseItems = payload.items.map { item ->
                item.copy(name = item.name.trim().uppercase(locale))
            }

            Pair(uppercaseSession, uppercaseItems)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
