/*
 * Exercises ChannelListActivity under Robolectric with playlists served by LocalHttp. The
 * extension helpers read the grid adapter's channels in display order, click a category chip by
 * its label, find a card by name and fire overflow menu items by id. The tests cover the grid and
 * its count text, category, favourite and search filters, sorting, the long-press info dialog, the
 * error and empty panels, an expired session, and the overflow actions. Several tests also follow
 * a tap into PlayerActivity using the intent the list started.
 */
package id.sumi.ztv

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelListActivityTest {

    /**
     * Passes layout_loading so that openLoaded can wait on that view before the test reads the
     * grid.
     */
    private fun open(playlistUrl: String?) =
        openLoaded(ChannelListActivity::class.java, playlistUrl, R.id.layout_loading)

    private fun ChannelListActivity.names() = (0 until grid().adapter.count).map { (grid().adapter.getItem(it) as Channel).name }
    private fun ChannelListActivity.grid() = findViewById<GridView>(R.id.grid)
    private fun ChannelListActivity.count() = findViewById<TextView>(R.id.tv_count).text.toString()
    private fun ChannelListActivity.chip(label: String) {
        val chips = findViewById<LinearLayout>(R.id.category_container)
        (0 until chips.childCount).map { chips.getChildAt(it) as Button }.first { it.text == label }.performClick()
    }
    private fun ChannelListActivity.card(name: String) = grid().card(name)
    /**
     * Opens the overflow popup and calls its click listener directly with the item whose id
     * matches.
     */
    private fun ChannelListActivity.menu(id: Int) {
        findViewById<ImageButton>(R.id.btn_menu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
    }

    @Test
    fun loadsThePlaylistAndATapOpensThePlayer() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        assertEquals(listOf("Alpha Sport", "Beta News", "Charlie"), a.names())
        // The count text gives the shown channels before the total.
        assertEquals("3 dari 3 channel", a.count())
        assertEquals(2, a.grid().numColumns)
        val chips = a.findViewById<LinearLayout>(R.id.category_container)
        // The chip row holds all and favourites first, then each group in alphabetical order.
        assertEquals(listOf("Semua", "★ Favorit", "News", "Sport"),
            (0 until chips.childCount).map { (chips.getChildAt(it) as Button).text.toString() })
        val card = a.card("Beta News")
        assertEquals("News", card.findViewById<TextView>(R.id.tv_group).text.toString())
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.tv_live).visibility)

        card.performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        // The tapped channel's stream URL is also sent as a separate url extra.
        assertEquals(http.url("/stream/beta"), intent.getStringExtra("url"))
        assertEquals("Beta News", Prefs.getRecents(a).first().name)
        // The player is built from the intent the list started, so pressing next goes from Beta
        // News at index 1 to Charlie at index 2.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        player.findViewById<ImageButton>(R.id.btn_next).performClick()
        assertEquals("Charlie", player.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun thousandsOfChannelsOpenThePlayerWithinTheBinderLimit() = LocalHttp().use { http ->
        val a = open(http.serve("/big.m3u", bigPlaylist(http)))
        // The big grid is filled after loading, so the test waits for its first card.
        idleUntil { a.grid().childCount > 0 }
        a.grid().getChildAt(0).performClick()
        assertOpensTheWholeBigList(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun chipsSearchStarsAndSortsFilterTheGrid() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        a.chip("Sport")
        assertEquals(listOf("Alpha Sport"), a.names())
        assertEquals("1 dari 3 channel", a.count())

        // With no favourites yet, the favourites chip leaves the grid empty and shows the filter
        // hint.
        a.chip("★ Favorit")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_empty).visibility)
        assertEquals("Tidak ada hasil untuk filter saat ini", a.findViewById<TextView>(R.id.tv_empty_hint).text.toString())
        a.chip("Semua")
        a.card("Charlie").findViewById<ImageButton>(R.id.btn_fav).performClick()
        assertEquals("Ditambahkan ke favorit", ShadowToast.getTextOfLatestToast())
        a.chip("★ Favorit")
        assertEquals(listOf("Charlie"), a.names())
        a.chip("Semua")

        a.findViewById<ImageButton>(R.id.btn_search).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.search_bar).visibility)
        // Search trims the query and ignores case, and it matches Charlie through its News group
        // as well as Beta News by name.
        a.findViewById<TextView>(R.id.et_search).text = "  NEWS "
        assertEquals(listOf("Beta News", "Charlie"), a.names())
        a.findViewById<TextView>(R.id.et_search).text = "sport"
        assertEquals(listOf("Alpha Sport"), a.names())
        // Closing the search clears the query, so all three channels come back.
        a.findViewById<ImageButton>(R.id.btn_search_close).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.search_bar).visibility)
        assertEquals(3, a.names().size)

        // Item 5 puts the two News channels before the Sport one, and item 4 returns to order by
        // name.
        a.menu(5)
        assertEquals(listOf("Beta News", "Charlie", "Alpha Sport"), a.names())
        a.menu(4)
        assertEquals(listOf("Alpha Sport", "Beta News", "Charlie"), a.names())
    }

    @Test
    fun longPressShowsTheChannelInfo() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        a.card("Charlie").performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(dialog).message.toString()
        // Charlie's info shows its group, its favourite state and its Kodi properties, one per
        // indented line.
        assertTrue(msg, msg.contains("Kategori: News\nFavorit: Tidak\n"))
        assertTrue(msg, msg.contains("  inputstream.adaptive.license_type=com.widevine.alpha\n"))
        assertTrue(msg, msg.contains("DRM: Widevine\nLicense: http://lic.example/wv?a=1\n"))
        // The neutral button adds the channel to the favourites, and the main looper is run so
        // that the change takes effect.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Prefs.isFavorite(a, http.url("/stream/charlie")))

        a.card("Beta News").performLongClick()
        val beta = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Headers are listed in playlist order, and a value that contains '=' is shown whole.
        assertTrue(beta, beta.contains("Headers:\n  User-Agent: ZtvTest/1.0\n  Referer: http://ref.example/a=b\n"))
        assertTrue(beta, beta.endsWith("Stream: " + http.url("/stream/beta")))
        // The positive button opens the player for the channel shown in the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun longStreamUrlsAreCutInTheInfo() = LocalHttp().use { http ->
        val long = "http://127.0.0.1:1/" + "x".repeat(60)
        val a = open(http.serve("/list.m3u", "#EXTINF:-1,Long\n$long\n"))
        a.card("Long").performLongClick()
        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The 79-character URL is cut to its first 47 characters plus "...", 50 characters in all.
        assertEquals("Stream: " + long.take(47) + "...", msg.lines().last())
    }

    @Test
    fun noPlaylistAFailedFetchAndAnEmptyPlaylistShowTheirPanels() = LocalHttp().use { http ->
        val none = open(null)
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.layout_error).visibility)
        assertEquals("Playlist tidak ditemukan. Silakan aktivasi ulang.",
            none.findViewById<TextView>(R.id.tv_error_msg).text.toString())

        val failed = open(http.serve("/gone.m3u", "", 404))
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.layout_error).visibility)
        assertEquals(View.GONE, failed.grid().visibility)
        // Retry fetches the same URL a second time, and the 404 brings the error panel back.
        failed.findViewById<Button>(R.id.btn_error_retry).performClick()
        idleUntil { http.hits("/gone.m3u").size == 2 && failed.findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.layout_error).visibility)

        val empty = open(http.serve("/empty.m3u", "#EXTM3U\n"))
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layout_empty).visibility)
        assertEquals("Playlist kosong", empty.findViewById<TextView>(R.id.tv_empty_hint).text.toString())
        // An empty playlist leaves the count text blank instead of showing "0 dari 0".
        assertEquals("", empty.count())
        empty.findViewById<Button>(R.id.btn_empty_refresh).performClick()
        idleUntil { http.hits("/empty.m3u").size == 2 }
    }

    @Test
    fun anExpiredSessionWipesPrefsAndGoesToActivation() = LicenceServerStub().use { stub ->
        System.setProperty("ztv.api", stub.url)
        try {
            // commit writes synchronously, so the token and favourites are stored before the
            // activity opens.
            prefs().edit().putString("session_token", "tok").putString("favorites", "[\"x\"]").commit()
            val a = open(null)
            assertTrue(a.isFinishing)
            assertEquals("Sesi berakhir, silakan aktivasi ulang", ShadowToast.getTextOfLatestToast())
            // The whole preference file is wiped, favourites included, not just the session.
            assertTrue(prefs().all.isEmpty())
            assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        } finally { System.clearProperty("ztv.api") }
    }

    @Test
    fun overflowMenuReloadsClearsAndDeactivates() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        // Item 1 reloads the playlist, item 6 clears the image cache, item 3 shows the version
        // text, and item 2 deactivates once its dialog is confirmed.
        a.menu(1)
        idleUntil { http.hits("/list.m3u").size == 2 && a.names().size == 3 }
        a.menu(6)
        assertEquals("Cache gambar dibersihkan", ShadowToast.getTextOfLatestToast())
        a.menu(3)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().startsWith("ztv v2.1"))
        a.menu(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs.isActivated(a))
        assertTrue(a.isFinishing)
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
