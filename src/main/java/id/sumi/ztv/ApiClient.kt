/*
 * Talks to the activation server. activate and fetchSecurePlaylist each post an encrypted JSON
 * payload through postEncrypted and read back an encrypted JSON reply, while fetchPlaylist and
 * fetchEpg do a plain GET of a given URL. Endpoint URLs come from Crypto.decrypt of stored strings
 * unless the ztv.api system property supplies a base URL. activate turns every failure into an
 * ActivationResult with ok false, whereas fetchSecurePlaylist throws, using
 * SessionExpiredException when the server status is not "ok".
 */
package id.sumi.ztv

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {

    // Endpoint URLs are stored encrypted and decrypted on use
    private const val EP = "pQew8AHAcg/SCWFFI+pZuexlyaRPD1h8ay99MxqK/oFYK2/rpmAVKBXfBzk6mZdo+ePprqTwKfGFaf9Xr/tFViX5+xJWyI3YhyeSLXZ6t4Y="
    private const val EP_PLAYLIST = "oayayfFYM2QSt/QLz0LJfPt1sEkgB/67gjg3nbsjQGvmtTLNvicasRWMv8aIoOKqCefNGQHrmrrXbIvfkWtqdVT7FFKpdBMbGwF7mAMWVtg="

    // The system property ztv.api, when set, is the server's base URL in their place.
    private fun endpoint(): String = System.getProperty("ztv.api")?.let { "$it/activate" } ?: Crypto.decrypt(EP)
    private fun playlistEndpoint(): String = System.getProperty("ztv.api")?.let { "$it/playlist" } ?: Crypto.decrypt(EP_PLAYLIST)

    /**
     * On success only error stays empty; on failure only ok and error are set, and the other
     * fields keep their empty defaults.
     */
    data class ActivationResult(
        val ok: Boolean,
        val sessionToken: String = "",
        val epgUrl: String = "",
        val expires: String = "",
        val error: String = ""
    )

    private fun postEncrypted(urlStr: String, payload: JSONObject): JSONObject {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/octet-stream")
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        // The payload is JSON text, encrypted and sent as the bytes of the resulting string. The
        // response is decrypted the same way. The connection is closed either way.
        val responseEnc = try {
            conn.outputStream.use { it.write(Crypto.encrypt(payload.toString()).toByteArray()) }
            val code = conn.responseCode
            // The body of a non-2xx reply is still read and decrypted when an error stream exists;
            // without one the call throws, for example "HTTP 500".
            val stream = if (code in 200..299) conn.inputStream
                else conn.errorStream ?: throw Exception("HTTP $code")
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } finally { conn.disconnect() }
        // A failure to decrypt the reply or to parse it as JSON propagates to the caller.
        return JSONObject(Crypto.decrypt(responseEnc))
    }

    fun activate(code: String): ActivationResult = try {
        val json = postEncrypted(endpoint(), JSONObject().put("code", code))
        // Success needs both status "ok" and a session_token key.
        if (json.optString("status") == "ok" && json.has("session_token")) {
            ActivationResult(
                ok           = true,
                sessionToken = json.optString("session_token", ""),
                epgUrl       = json.optString("epg_url", ""),
                expires      = json.optString("expires", "")
            )
        } else {
            // The server's message is used first, then its error field, then "Activation failed".
            ActivationResult(ok = false, error = json.optString("message", json.optString("error", "Activation failed")))
        }
    } catch (e: Exception) {
        // An exception with a null message becomes "Network error", which mapError later maps to
        // the connection message.
        ActivationResult(ok = false, error = e.message ?: "Network error")
    }

    fun fetchSecurePlaylist(token: String): String {
        val json = postEncrypted(playlistEndpoint(), JSONObject().put("token", token))
        // Any status other than "ok", including a missing one, is reported as session expiry.
        if (json.optString("status") != "ok") {
            throw SessionExpiredException(json.optString("message", "Session expired"))
        }
        // A missing or empty playlist field throws a plain Exception rather than
        // SessionExpiredException.
        return json.optString("playlist", "").ifEmpty { throw Exception("Playlist kosong dari server") }
    }

    fun fetchPlaylist(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        // There is no status check here; for an HTTP error status, reading inputStream throws
        // instead of returning a body.
        return try { BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() } }
        finally { conn.disconnect() }
    }

    fun fetchEpg(url: String): Map<String, List<EpgProgram>> {
        if (url.isEmpty()) return emptyMap()
        // The EPG is downloaded through fetchPlaylist, and both download and parse errors are
        // swallowed into an empty map.
        return try { EpgParser.parse(fetchPlaylist(url)) } catch (e: Exception) { emptyMap() }
    }

    class SessionExpiredException(message: String) : Exception(message)
}
