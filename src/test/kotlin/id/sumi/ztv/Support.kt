package id.sumi.ztv

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plain HTTP files on 127.0.0.1: playlists, logos, XMLTV and streams. Records every request. */
class LocalHttp : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()

    init {
        serve("/", ByteArray(0), 404)
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, body: ByteArray, status: Int = 200, delayMs: Long = 0): String {
        server.createContext(path) { ex ->
            requests.add(ex.requestURI.path to ex.requestHeaders)
            Thread.sleep(delayMs)
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        return url(path)
    }

    fun serve(path: String, text: String, status: Int = 200) = serve(path, text.toByteArray(), status)

    fun hits(path: String) = requests.filter { it.first == path }

    override fun close() = server.stop(0)
}

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("ztv_prefs", 0)

/** Runs the main looper, with time moving on, until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}

/** Opens [screen] with [playlistUrl] stored in ztv_prefs and waits until its [busy] view is gone. */
fun <T : Activity> openLoaded(screen: Class<T>, playlistUrl: String?, busy: Int): T {
    if (playlistUrl != null) prefs().edit().putString("playlist_url", playlistUrl).commit()
    val a = Robolectric.buildActivity(screen).setup().get()
    idleUntil { a.findViewById<View>(busy).visibility == View.GONE || a.isFinishing }
    return a
}

/** The card showing [name], once the grid has laid out a card for every channel. */
fun GridView.card(name: String): View {
    idleUntil { childCount == adapter.count }
    return getChildAt((0 until adapter.count).indexOfFirst { (adapter.getItem(it) as Channel).name == name })
}

/** A playlist with headers, groups given both ways, a Widevine channel and entries to drop. */
fun playlist(http: LocalHttp) = """
    #EXTM3U
    #EXTINF:-1 tvg-id="beta.id" tvg-logo="${http.url("/logo/beta.png")}" group-title="News",Beta News
    #EXTVLCOPT:http-user-agent=ZtvTest/1.0
    #EXTVLCOPT:http-referrer=http://ref.example/a=b
    ${http.url("/stream/beta")}
    #EXTINF:-1,Alpha Sport
    #EXTGRP:Sport
    ${http.url("/stream/alpha")}
    #EXTINF:-1 group-title="News",Charlie
    #KODIPROP:inputstream.adaptive.license_type=com.widevine.alpha
    #KODIPROP:inputstream.adaptive.license_key=http://lic.example/wv?a=1|Content-Type=x|R{SSM}|
    ${http.url("/stream/charlie")}
    #EXTINF:-1,No Url
    rtmp://example/live
""".trimIndent()

/** 4000 channels with long stream and logo URLs and a header each, as large playlists come. */
fun bigPlaylist(http: LocalHttp) = (1..4000).joinToString("\n") { i ->
    val n = "%04d".format(i)
    "#EXTINF:-1 tvg-logo=\"${http.url("/logo/$n.png")}\",Channel $n\n#EXTVLCOPT:http-user-agent=ZtvTest/1.0\n" +
        http.url("/stream/$n?token=" + "t".repeat(80))
}

/**
 * Fails unless [intent] fits the binder's 1 MB transaction buffer, which startActivity sends it
 * through, and the player it opens on bigPlaylist's first channel still has the whole list.
 */
fun assertOpensTheWholeBigList(intent: Intent) {
    val parcel = Parcel.obtain()
    intent.writeToParcel(parcel, 0)
    assertTrue("${parcel.dataSize()} bytes", parcel.dataSize() < 1 shl 20)
    parcel.recycle()
    val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    player.findViewById<View>(R.id.btn_prev).performClick()
    assertEquals("Channel 4000", player.findViewById<TextView>(R.id.tv_title).text.toString())
}
