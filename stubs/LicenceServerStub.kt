package id.sumi.ztv

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * Stand-in for the maker's activation and secure-playlist server, which is a licence server and
 * can't be had here. It ALWAYS REFUSES: never an "ok", a token or a playlist. Each POST body is
 * decrypted with the app's Crypto and read as JSON ("code" or "token"); the reply is Crypto-encrypted
 * JSON with status "error". Compiled with the tests only. Point the app at it with the system
 * property ztv.api = [url].
 */
class LicenceServerStub : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        refuse("/activate", "code", "Activation code not found")
        refuse("/playlist", "token", "Session expired")
        server.start()
    }

    private fun refuse(path: String, field: String, message: String) = server.createContext(path) { ex ->
        val request = try {
            JSONObject(Crypto.decrypt(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
        } catch (e: Exception) { null }
        if (request?.has(field) != true) {
            ex.sendResponseHeaders(400, -1)
        } else {
            val body = Crypto.encrypt(JSONObject().put("status", "error").put("message", message).toString())
                .toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
        ex.close()
    }

    override fun close() = server.stop(0)
}
