// Stand-in for the app's config and asset backend (a hosted server, not reachable here): serves local files over HTTP.
package configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

/**
 * Serves a local folder over HTTP on the loopback address: a request body's data.appKey selects
 * config/<appKey>.json, returned wrapped under "result", and /api/asset/ paths return files from
 * the asset folder; names escaping their folder get 404.
 */
class ConfigServer(private val root: File, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/getPublicConfig") { exchange -> try { handleConfig(exchange) } finally { exchange.close() } }
        server.createContext("/api/asset/") { exchange -> try { handleAsset(exchange) } finally { exchange.close() } }
    }

    fun start(): ConfigServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handleConfig(exchange: HttpExchange) {
        val appKey = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            JSONObject(body).getJSONObject("data").getString("appKey")
        } catch (e: Exception) {
            return exchange.send(400)
        }
        if ('/' in appKey || ".." in appKey) return exchange.send(404)
        val file = File(root, "config/$appKey.json")
        if (!file.isFile) return exchange.send(404)
        val result = JSONObject().put("result", JSONObject(file.readText()))
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.send(200, result.toString().toByteArray())
    }

    private fun handleAsset(exchange: HttpExchange) {
        val assetRoot = File(root, "asset").canonicalFile
        val file = File(assetRoot, exchange.requestURI.path.removePrefix("/api/asset/")).canonicalFile
        if (!file.toPath().startsWith(assetRoot.toPath()) || !file.isFile) return exchange.send(404)
        exchange.send(200, file.readBytes())
    }

    private fun HttpExchange.send(status: Int, body: ByteArray = ByteArray(0)) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val root = File(args.getOrNull(1) ?: "stubs/configserver/data")
    val server = ConfigServer(root, port).start()
    println(server.baseUrl)
}
