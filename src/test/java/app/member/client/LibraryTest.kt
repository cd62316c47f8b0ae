/*
 * Robolectric tests of standalone helpers: state-pair JSON, text layout parameter equality, the
 * gRPC method description and its proto marshalling, and config and asset fetches against a local
 * HTTP server, whose URL properties tearDown resets.
 */
package app.member.client

import android.graphics.Typeface
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import app.config.PublicConfigFetcher
import app.member.session.SessionManager
import app.member.state.StatePair
import app.member.state.UserState
import app.member.text.TextLayoutParams
import app.member.ui.AssetBitmapFetcher
import com.google.protobuf.StringValue
import com.sun.net.httpserver.HttpServer
import io.grpc.MethodDescriptor.MethodType
import io.grpc.Status
import io.grpc.StatusRuntimeException
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protolite.MessageMarshaller
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private var server: HttpServer? = null

    /** Serves [reply] (status to body) for each request and records the request in [seen]. */
    private fun serve(seen: MutableList<Pair<String?, String>>, reply: (String) -> Pair<Int, ByteArray>): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            seen += ex.requestHeaders.getFirst("X-Firebase-AppCheck") to ex.requestBody.readBytes().decodeToString()
            val (code, body) = reply(ex.requestURI.path)
            // HttpServer takes -1 as no body and 0 as chunked, so an empty reply must pass -1.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    @After
    fun tearDown() {
        server?.stop(0)
        System.clearProperty("member.config.url")
        System.clearProperty("member.assets.url")
    }

    @Test
    fun statePairJson() {
        val json = StatePair(UserState("a", "t1", false), UserState("b", "t2", true)).toJSONObject()
        assertEquals("""{"id":"a","token":"t1","optedIn":false}""", json.getJSONObject("previous").toString())
        assertEquals("""{"id":"b","token":"t2","optedIn":true}""", json.getJSONObject("current").toString())
    }

    @Test
    fun textLayoutParamsEquality() {
        // Each call varies one input from the base: size 12, left-to-right, strategy 1, no
        // typeface, last argument 0.
        fun params(size: Float = 12f, dir: TextDirectionHeuristic = TextDirectionHeuristics.LTR, strategy: Int = 1, face: Typeface? = null) =
            TextLayoutParams(TextPaint().apply { textSize = size; typeface = face }, dir, strategy, 0)
        val base = params()
        assertEquals(base, params())
        assertEquals(base.hashCode(), params().hashCode())
        assertNotEquals(base, params(strategy = 2))
        assertNotEquals(base, params(size = 13f))
        assertNotEquals(base, params(dir = TextDirectionHeuristics.RTL))
        assertNotEquals(base, params(face = Typeface.DEFAULT))
        assertNotEquals(params(face = Typeface.DEFAULT), base)
    }

    @Test
    fun grpcMethodDescription() {
        val req = MessageMarshaller(StringValue.getDefaultInstance())
        val resp = MessageMarshaller(StringValue.getDefaultInstance())
        assertNull(SessionManager(MethodType.UNARY, "Get", req, resp, false).username)
        val name = SessionManager.generateFullMethodName("pkg.Svc", "Get")
        val method = SessionManager(MethodType.UNARY, name, req, resp, false)
        assertEquals("pkg.Svc/Get", name)
        // The full name is service and method joined by a slash, and username is the part before
        // it; a name with no slash leaves it null.
        assertEquals("pkg.Svc", method.username)
        val msg = StringValue.newBuilder().setValue("hello").build()
        // An unread request stream still holds the message, so parsing it hands back the same
        // instance.
        assertSame(msg, method.parseResponse(method.streamRequest(msg)))
        assertEquals(msg, method.parseResponse(ByteArrayInputStream(msg.toByteArray())))
        // Reading even zero bytes serialises and clears the message, so parsing decodes a new,
        // equal copy.
        val read = method.streamRequest(msg).apply { read(ByteArray(0), 0, 0) }
        assertNull(read.message)
        val parsed = method.parseResponse(read)
        assertNotSame(msg, parsed)
        assertEquals(msg, parsed)
        // Bytes the parser rejects come out as a StatusRuntimeException with code INTERNAL.
        val e = assertThrows(StatusRuntimeException::class.java) { method.parseResponse(ByteArrayInputStream(byteArrayOf(0x0A, 0x05, 0x61))) }
        assertEquals(Status.Code.INTERNAL, e.status.code)
        val text = method.toString()
        listOf("fullMethodName=pkg.Svc/Get", "type=UNARY", "requestMarshaller=$req", "responseMarshaller=$resp")
            .forEach { assertTrue(text, text.contains(it)) }
    }

    @Test
    fun publicConfigFetch() {
        val seen = mutableListOf<Pair<String?, String>>()
        var reply = 200 to "{\"ok\":1}"
        System.setProperty("member.config.url", serve(seen) { reply.first to reply.second.toByteArray() })
        assertEquals("{\"ok\":1}", PublicConfigFetcher.fetch("tok"))
        // A token goes out as the App Check header, and the body asks for the default app key.
        assertEquals("tok" to """{"data":{"appKey":"default"}}""", seen[0])
        PublicConfigFetcher.fetch(null)
        PublicConfigFetcher.fetch("")
        assertEquals(listOf(null, null), seen.drop(1).map { it.first })
        // Worked case: 290 x then 50 y make 340 characters; the message keeps the first 300, all x
        // and 10 y, after the status.
        val body = "x".repeat(290) + "y".repeat(50)
        reply = 500 to body
        val e = assertThrows(IllegalStateException::class.java) { PublicConfigFetcher.fetch("tok") }
        assertEquals("HTTP 500 " + body.take(300), e.message)
    }

    @Test
    fun assetFetchFailsToNull() {
        val png = File("stubs/configserver/data/asset/logo.png").readBytes()
        // Only the asset path answers 200 with the PNG; any other path gets 404.
        val base = serve(mutableListOf()) { if (it == "/api/asset/logo.png") 200 to png else 404 to "missing".toByteArray() }
        System.setProperty("member.assets.url", base)
        assertNotNull(AssetBitmapFetcher("logo.png").fetch())
        assertNull(AssetBitmapFetcher("other.png").fetch())
        // Binding and then closing a socket leaves a loopback port with nothing listening, so the
        // fetch cannot connect and must still return null.
        val closed = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("member.assets.url", "http://127.0.0.1:$closed")
        assertNull(AssetBitmapFetcher("logo.png").fetch())
    }
}
