// Stand-in for the app's backend (stubs/): the HTTP and WebSocket server, request parsing and the answer envelope.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A refused request: code 404 means "rider not logged in" to the app, 400 carries a message. */
class Fail(val code: Int, message: String) : Exception(message)
fun fail(message: String, code: Int = 400): Nothing = throw Fail(code, message)

/** A success answer with its own message. */
class Ok(val message: String, val data: Any? = null)

/** An answer outside the envelope (files, the storage upload). */
class Raw(val status: Int, val type: String, val bytes: ByteArray)

class Part(val filename: String, val bytes: ByteArray)

typealias Handler = Call.() -> Any?
fun handler(f: Handler) = f

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()!!

/** One request: its form fields (query, form body or multipart text parts), files and the rider's `key` header. */
class Call(
    val server: StubServer, val st: State, val form: Map<String, String>, val files: Map<String, Part>, header: String?, val uuid: String?
) {
    /** The rider's login key: the `key` header, or a `key` field from the server's own pages. */
    val key = header ?: form["key"]
    val base get() = server.baseUrl
    fun str(n: String) = form[n]?.trim().orEmpty()
    fun need(n: String, what: String = n) = str(n).ifEmpty { fail("请填写$what") }
    fun int(n: String, d: Int = 0) = str(n).toDoubleOrNull()?.toInt() ?: d
    fun dbl(n: String) = str(n).toDoubleOrNull()

    /** The rider the `key` header names; the `lat`/`lng` the app adds become its last known position. */
    fun rider(): Rider {
        val r = st.riders.find { key != null && it.key == key } ?: fail("登录已失效，请重新登录", 404)
        val lat = dbl("lat"); val lng = dbl("lng")
        if (lat != null && lng != null) { r.lat = lat; r.lng = lng }
        return r
    }
}

/** Items of one page (pages count from 1) and the list shape the app's paged beans share. */
fun <T> List<T>.page(page: Int, size: Int): List<T> = drop((maxOf(page, 1) - 1) * maxOf(size, 1)).take(maxOf(size, 1))
fun <T : Any> paged(all: List<T>, page: Int, size: Int, map: (T) -> Any = { it }) = mapOf(
    "count" to all.size, "page" to (all.size + maxOf(size, 1) - 1) / maxOf(size, 1), "list" to all.page(page, size).map(map))

class StubServer(port: Int = 0, seed: File = File("stubs/server/seed.json")) {
    private val wantedPort = port
    private val pages = File(seed.absoluteFile.parentFile, "pages")
    val state: State = State.load(seed)
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val socket = Socket()
    private val received = mutableListOf<String>()
    private val routes: Map<String, Handler> = accountRoutes() + orderRoutes() + walletRoutes()

    val port: Int get() = http?.address?.port ?: wantedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val socketUrl: String get() = "ws://127.0.0.1:${socket.port}"
    val socketReceived: List<String> get() = synchronized(received) { received.toList() }

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", wantedPort), 0)
        pool = Executors.newCachedThreadPool()
        server.executor = pool
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        http = server
        socket.isReuseAddr = true
        socket.start()
        socket.started.await(10, TimeUnit.SECONDS)
        return this
    }

    fun stop() {
        socket.stop(1000)
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** The last code /v1/login/sendcode issued for this phone and type, as an SMS gateway log would show it. */
    fun smsCode(phone: String, type: String): String? = synchronized(state) { state.sms["$phone|$type"]?.code }

    /** Sends a text message to every connected socket client. */
    fun push(json: String) = socket.broadcast(json)

    /** Closes every socket connection from the server's side, as a restart or network loss does. */
    fun dropSockets() = socket.connections.forEach { it.close() }

    /** Pushes `orderpool_update` for a pool order, as the dispatch system does when an order comes in. */
    fun pushNewOrder(orderCode: String): String = synchronized(state) { newOrderPush(state, orderCode) }.also { push(it) }

    /** Offers a pool order to a rider (held for them until accepted or refused) and pushes `dispatch_order`. */
    fun dispatch(orderCode: String, phone: String): String =
        synchronized(state) { dispatchPush(state, orderCode, phone) }.also { push(it) }

    private fun serve(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val form = HashMap<String, String>()
            val files = HashMap<String, Part>()
            decode(ex.requestURI.rawQuery, form)
            val body = ex.requestBody.readBytes()
            val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=").trim('"'), form, files)
            else decode(String(body, Charsets.UTF_8), form)
            val route = routes[path]
            val answer: Any? = when {
                route != null -> try {
                    val call = Call(this, state, form, files, ex.requestHeaders.getFirst("key"), ex.requestHeaders.getFirst("uuid"))
                    when (val r = synchronized(state) { route(call) }) {
                        is Raw -> r
                        is Ok -> envelope(200, r.message, r.data)
                        else -> envelope(200, "success", r)
                    }
                } catch (f: Fail) { envelope(f.code, f.message ?: "", null) }
                path.startsWith("/files/") -> synchronized(state) { state.uploads[path.removePrefix("/files/")] }
                    ?.let { Raw(200, "application/octet-stream", it) }
                path == "/download/update.apk" -> Raw(200, "application/vnd.android.package-archive", apk())
                path.startsWith("/img/") || path.startsWith("/image/") -> Raw(200, "image/png", image)
                else -> page(path)
            }
            val raw = answer as? Raw ?: Raw(404, "text/plain", "not found".toByteArray())
            ex.responseHeaders.add("Content-Type", raw.type)
            ex.sendResponseHeaders(raw.status, raw.bytes.size.toLong().takeIf { it > 0 } ?: -1)
            ex.responseBody.use { it.write(raw.bytes) }
        } catch (e: Exception) {
            e.printStackTrace()
            ex.sendResponseHeaders(500, -1)
            ex.close()
        }
    }

    private fun envelope(code: Int, message: String, data: Any?) =
        Raw(200, "application/json; charset=utf-8", gson.toJson(mapOf("code" to code, "message" to message, "data" to data)).toByteArray())

    private fun page(path: String): Raw? {
        if (path.contains("..")) return null
        val f = File(pages, path.trimStart('/').ifEmpty { "index.html" })
        if (!f.isFile) return null
        val type = when (f.extension) { "html" -> "text/html; charset=utf-8"; "js" -> "text/javascript"; else -> "application/octet-stream" }
        return Raw(200, type, f.readBytes())
    }

    /** The newest version's package: generated bytes, so a download can be checked without a real build. */
    private fun apk(): ByteArray {
        val v = synchronized(state) { state.versions.maxByOrNull { it.build } }
        return "PK stand-in package ${v?.version} (${v?.build})\n".repeat(2048).toByteArray()
    }

    /** Placeholder art for the image links the data gives (ads, banks, equipment): a plain grey 8x8 PNG. */
    private val image = java.util.Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAD0lEQVR42mM4gwMwDC0JAMg9mQGdaa52AAAAAElFTkSuQmCC")

    private fun decode(text: String?, into: MutableMap<String, String>) {
        text?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            into[k] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun multipart(body: ByteArray, boundary: String, form: MutableMap<String, String>, files: MutableMap<String, Part>) {
        val delim = "--$boundary".toByteArray()
        var pos = find(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size + 2
            if (start > body.size || body[start - 2] == '-'.code.toByte()) break
            val headEnd = find(body, "\r\n\r\n".toByteArray(), start)
            val next = if (headEnd < 0) -1 else find(body, delim, headEnd + 4)
            if (next < 0) break
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val content = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2))
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (name != null) {
                if (file != null) files[name] = Part(file, content) else form[name] = String(content, Charsets.UTF_8)
            }
            pos = next
        }
    }

    private fun find(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    /** The push socket: keeps what clients report (cmd 101 location, cmd 102 app in front or not). */
    private inner class Socket : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val started = CountDownLatch(1)
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) { ex.printStackTrace(); started.countDown() }
        override fun onMessage(conn: WebSocket, message: String) {
            synchronized(received) { received += message }
            try {
                val msg = JsonParser.parseString(message).asJsonObject
                val data = msg.getAsJsonObject("data") ?: return
                val id = msg.get("uid")?.asString?.substringAfterLast('_')?.toIntOrNull() ?: return
                synchronized(state) {
                    val r = state.rider(id) ?: return
                    when (data.get("cmd_type")?.asInt) {
                        101 -> { r.lat = data.get("lat").asDouble; r.lng = data.get("lng").asDouble }
                        102 -> r.foreground = data.get("isForeground")?.asInt ?: r.foreground
                    }
                }
            } catch (e: Exception) {
                println("stubs/server socket: unreadable report: $message")
            }
        }
    }
}

/** Standalone: `StubServer` on port args[0] (default 8080), running until killed. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("stubs/server: ${server.baseUrl} (socket ${server.socketUrl})")
    Thread.sleep(Long.MAX_VALUE)
}
