/*
 * Drives PlayerActivity as ChannelListActivity opens it: each test serves the shared playlist from
 * LocalHttp, taps a card and rebuilds the player from the intent that screen started. The
 * assertions then read the player's current media item, the on-screen title and buttons, stored
 * preferences and the requests the local server logged. Together they cover stream URLs,
 * per-channel headers, Widevine licence URLs, wrap-around navigation, the error panel and the
 * player settings that are saved.
 */
package id.sumi.ztv

import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /** Taps [name] on ChannelListActivity and opens the player it starts. */
    private fun play(http: LocalHttp, name: String): PlayerActivity {
        // Waits for the loading layout to hide so the grid holds the parsed channels before a card
        // is looked up.
        val list = openLoaded(ChannelListActivity::class.java, http.serve("/list.m3u", playlist(http)), R.id.layout_loading)
        list.findViewById<GridView>(R.id.grid).card(name).performClick()
        // The list only starts the player, so the intent it started is replayed into a fresh
        // PlayerActivity.
        val intent = shadowOf(list).nextStartedActivity
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun PlayerActivity.uri() = player.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun playsTheTappedChannelWithItsHeaders() = LocalHttp().use { http ->
        http.serve("/stream/beta", "not a video")
        val p = play(http, "Beta News")
        assertEquals("Beta News", p.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(http.url("/stream/beta"), p.uri())
        // The stream is fetched off the main thread, so the looper runs until LocalHttp has logged
        // the request.
        idleUntil { http.hits("/stream/beta").isNotEmpty() }
        val headers = http.hits("/stream/beta").first().second
        // Both values come from the #EXTVLCOPT lines under Beta News; the '=' inside the referrer
        // shows the value is kept whole after the key.
        assertEquals("ZtvTest/1.0", headers.getFirst("User-Agent"))
        assertEquals("http://ref.example/a=b", headers.getFirst("Referer"))
        // With keep_screen_on not stored, the window keeps the screen on.
        assertTrue(p.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun nextAndPreviousWrapThroughTheList() = LocalHttp().use { http ->
        val p = play(http, "Charlie")
        p.findViewById<ImageButton>(R.id.btn_next).performClick()
        assertEquals(http.url("/stream/alpha"), p.uri())
        assertEquals("Alpha Sport", p.findViewById<TextView>(R.id.tv_title).text.toString())
        // Switching channel also stores the new one as the newest recent.
        assertEquals("Alpha Sport", Prefs.getRecents(p).first().name)
        p.findViewById<ImageButton>(R.id.btn_prev).performClick()
        assertEquals(http.url("/stream/charlie"), p.uri())
        p.findViewById<ImageButton>(R.id.btn_prev).performClick()
        assertEquals(http.url("/stream/beta"), p.uri())
        idleUntil { http.hits("/stream/beta").isNotEmpty() }
    }

    @Test
    fun aStreamErrorShowsThePanelAndRetryRequestsItAgain() = LocalHttp().use { http ->
        http.serve("/stream/alpha", "", 404)
        val p = play(http, "Alpha Sport")
        val panel = p.findViewById<View>(R.id.layout_player_error)
        idleUntil { panel.visibility == View.VISIBLE }
        assertTrue(p.findViewById<TextView>(R.id.tv_player_error_msg).text.isNotEmpty())
        assertEquals(View.GONE, p.findViewById<View>(R.id.layout_buffering).visibility)
        val before = http.hits("/stream/alpha").size
        p.findViewById<Button>(R.id.btn_player_retry).performClick()
        // Retry hides the panel at once; the loop then waits for a fresh request to the stream and
        // for the error to show again.
        assertEquals(View.GONE, panel.visibility)
        idleUntil { http.hits("/stream/alpha").size > before && panel.visibility == View.VISIBLE }
        p.findViewById<Button>(R.id.btn_player_back).performClick()
        assertTrue(p.isFinishing)
    }

    @Test
    fun playAspectAndFavouriteButtons() = LocalHttp().use { http ->
        prefs().edit().putInt("aspect_mode", Prefs.ASPECT_ZOOM).putBoolean("keep_screen_on", false).commit()
        val p = play(http, "Alpha Sport")
        assertTrue(p.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        val play = p.findViewById<ImageButton>(R.id.btn_play)
        // Playback starts on its own; the play button flips playWhenReady and swaps its icon
        // between play and pause.
        assertTrue(p.player.playWhenReady)
        play.performClick()
        assertFalse(p.player.playWhenReady)
        assertEquals(android.R.drawable.ic_media_play, shadowOf(play.drawable).createdFromResId)
        play.performClick()
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(play.drawable).createdFromResId)

        val aspect = p.findViewById<ImageButton>(R.id.btn_aspect)
        // The aspect button cycles modes and stores each one: from ZOOM, one click gives FIT and
        // the next gives FILL.
        aspect.performClick()
        assertEquals(Prefs.ASPECT_FIT, Prefs.getAspectMode(p))
        aspect.performClick()
        assertEquals(Prefs.ASPECT_FILL, Prefs.getAspectMode(p))

        val fav = p.findViewById<ImageButton>(R.id.btn_fav)
        // Favourites are keyed by stream URL, and the star icon follows the stored state.
        fav.performClick()
        assertTrue(Prefs.isFavorite(p, http.url("/stream/alpha")))
        assertEquals(android.R.drawable.btn_star_big_on, shadowOf(fav.drawable).createdFromResId)
        fav.performClick()
        assertFalse(Prefs.isFavorite(p, http.url("/stream/alpha")))
    }

    @Test
    fun aWidevineChannelCarriesItsLicenceUrl() = LocalHttp().use { http ->
        val p = play(http, "Charlie")
        // Charlie's license_key property gives the licence URI as the text before the first '|'.
        // Moving next to Alpha, which has no licence lines, leaves the item with no DRM
        // configuration.
        val drm = p.player.currentMediaItem!!.localConfiguration!!.drmConfiguration!!
        assertEquals("http://lic.example/wv?a=1", drm.licenseUri.toString())
        p.findViewById<ImageButton>(R.id.btn_next).performClick()
        assertEquals(null, p.player.currentMediaItem!!.localConfiguration!!.drmConfiguration)
    }
}
