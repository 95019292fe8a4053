/*
 * REPLACEMENT for the Google Drive v3 server, which can't be had on this machine (see README,
 * "Stand-ins"). A JDK HTTP server on the loopback address, on a free port, keeping its files in
 * memory and answering just the calls GoogleDriveManager makes through google-api-services-drive:
 * files.list in a space (q on name and trashed), files.create and files.update with media (the
 * client's resumable upload), files.get with alt=media. Every request must carry the bearer token
 * ACCESS_TOKEN, which the Google Sign-In stand-in's GoogleAuthUtil hands out. Point the app at it
 * with the system property appmercado.drive.rootUrl=<rootUrl>. Run alone, main() prints rootUrl:
 * mvn -o compile exec:java -Dexec.mainClass=stubs.drive.DriveServerKt
 */
package stubs.drive

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.zip.GZIPInputStream

class DriveServer {
    private class DriveFile(val id: String, val name: String?, val parents: List<String>) {
        var content = ByteArray(0)
        var modifiedTime = 0L
    }

    /** A resumable upload under way: the file it fills (new or existing) and the bytes so far. */
    private class Upload(val file: DriveFile, val isNew: Boolean) {
        var received = ByteArray(0)
    }

    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, Upload>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val rootUrl: String get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $ACCESS_TOKEN") {
            return sendError(exchange, 401, "Request is missing a valid authentication credential.")
        }
        // HttpURLConnection can't send PATCH, so the client sends POST with this header instead
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val body = exchange.requestBody.let { if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it }.readBytes()
        val fileId = path.substringAfter("/files/", "")
        when {
            query["upload_id"] != null -> receiveMedia(exchange, query.getValue("upload_id"), body)
            method == "GET" && path == "/drive/v3/files" -> list(exchange, query)
            method == "GET" && query["alt"] == "media" && path.startsWith("/drive/v3/files/") -> {
                val file = files[fileId] ?: return sendError(exchange, 404, "File not found: $fileId.")
                send(exchange, 200, file.content, "application/octet-stream")
            }
            query["uploadType"] == "resumable" && method == "POST" && path == "/upload/drive/v3/files" -> {
                val metadata = if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body)).asJsonObject
                val file = DriveFile(UUID.randomUUID().toString().replace("-", ""), metadata.get("name")?.asString,
                    metadata.getAsJsonArray("parents")?.map { it.asString } ?: listOf("root"))
                startUpload(exchange, Upload(file, isNew = true))
            }
            query["uploadType"] == "resumable" && method == "PATCH" && path.startsWith("/upload/drive/v3/files/") -> {
                val file = files[fileId] ?: return sendError(exchange, 404, "File not found: $fileId.")
                startUpload(exchange, Upload(file, isNew = false))
            }
            else -> sendError(exchange, 404, "No such call: $method $path")
        }
    }

    /** files.list: q is read as "name = '...'" and "trashed = ..." joined by "and"; nothing here is ever trashed. */
    private fun list(exchange: HttpExchange, query: Map<String, String>) {
        val q = query["q"].orEmpty()
        val name = Regex("name\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'").find(q)?.groupValues?.get(1)?.replace("\\'", "'")
        val trashed = Regex("trashed\\s*=\\s*(true|false)").find(q)?.groupValues?.get(1) == "true"
        val spaces = query["spaces"].orEmpty().ifEmpty { "drive" }.split(',')
        val found = files.values.filter { file ->
            (if ("appDataFolder" in file.parents) "appDataFolder" else "drive") in spaces &&
                (name == null || file.name == name) && !trashed
        }
        val json = JsonObject().apply {
            addProperty("kind", "drive#fileList")
            add("files", JsonArray().apply { found.forEach { add(describe(it)) } })
        }
        send(exchange, 200, json.toString().toByteArray(), "application/json")
    }

    private fun startUpload(exchange: HttpExchange, upload: Upload) {
        val uploadId = UUID.randomUUID().toString()
        uploads[uploadId] = upload
        exchange.responseHeaders.add("Location", "${rootUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$uploadId")
        exchange.sendResponseHeaders(200, -1)
    }

    /** A chunk of a resumable upload; "Content-Range: bytes a-b/total" says whether more is to come. */
    private fun receiveMedia(exchange: HttpExchange, uploadId: String, body: ByteArray) {
        val upload = uploads[uploadId] ?: return sendError(exchange, 404, "No such upload: $uploadId")
        upload.received += body
        val total = exchange.requestHeaders.getFirst("Content-Range")?.substringAfter('/')?.toLongOrNull()
        if (total != null && upload.received.size < total) {
            exchange.responseHeaders.add("Range", "bytes=0-${upload.received.size - 1}")
            return exchange.sendResponseHeaders(308, -1)
        }
        uploads.remove(uploadId)
        upload.file.content = upload.received
        upload.file.modifiedTime = System.currentTimeMillis()
        if (upload.isNew) files[upload.file.id] = upload.file
        send(exchange, 200, describe(upload.file).toString().toByteArray(), "application/json")
    }

    private fun describe(file: DriveFile) = JsonObject().apply {
        addProperty("kind", "drive#file")
        addProperty("id", file.id)
        addProperty("name", file.name)
        addProperty("modifiedTime", Instant.ofEpochMilli(file.modifiedTime).toString())
        addProperty("size", file.content.size.toString())
    }

    private fun sendError(exchange: HttpExchange, code: Int, message: String) {
        val error = JsonObject().apply {
            add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
        }
        send(exchange, code, error.toString().toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        const val ACCESS_TOKEN = "drive-standin-token"
    }
}

fun main() {
    val server = DriveServer().start()
    println("Drive replacement server: ${server.rootUrl}")
    println("run the app with -Dappmercado.drive.rootUrl=${server.rootUrl}")
}
