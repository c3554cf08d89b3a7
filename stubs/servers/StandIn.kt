/*
 * Stand-in servers, part of stubs/: a small base over the JDK's com.sun.net.httpserver that each
 * stand-in uses. It listens on 127.0.0.1 only (port 0 = a free port), reads JSON bodies and answers
 * JSON or raw bytes.
 */
package stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/** One request as a route handler sees it. */
class Req(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
        .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val text: String get() = String(bytes, Charsets.UTF_8)
    val json: JSONObject by lazy { try { JSONObject(text) } catch (_: Exception) { JSONObject() } }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
}

/** What a handler answers. */
class Res(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

fun json(o: JSONObject, status: Int = 200) = Res(status, o.toString().toByteArray(Charsets.UTF_8))
fun err(msg: String, status: Int = 400) = json(JSONObject().put("error", msg), status)

abstract class StandIn(port: Int) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    /** Answers one request; null = 404. */
    protected abstract fun handle(r: Req): Res?

    /** For answers written piecewise (SSE); the handler writes and closes the exchange itself. */
    protected open fun stream(r: Req): Boolean = false

    init {
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                val r = Req(ex)
                if (stream(r)) return@createContext
                val res = handle(r) ?: err("not found: ${r.path}", 404)
                ex.responseHeaders.add("Content-Type", res.type)
                ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
                if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
            } catch (e: Exception) {
                try { ex.sendResponseHeaders(500, -1) } catch (_: Exception) {}
            } finally { ex.close() }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
