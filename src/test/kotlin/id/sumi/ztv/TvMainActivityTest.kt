/*
 * Tests TvMainActivity, the screen MainActivity routes to in television mode: it loads the
 * playlist, shows sorted cards with a channel count and opens the player on D-pad centre. Each
 * test opens the screen through openLoaded, which waits for the progress view to hide. It then
 * inspects the grid, dialogs, toasts, stored preferences and the intents started. The error cases
 * are an empty list, a failed fetch and a session token that the licence server refuses.
 */
package id.sumi.ztv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {

    /**
     * openLoaded also stops waiting once the activity finishes, and the expired-session case
     * relies on that.
     */
    private fun open(playlistUrl: String?) = openLoaded(TvMainActivity::class.java, playlistUrl, R.id.progress)

    private fun TvMainActivity.count() = findViewById<TextView>(R.id.tv_count).text.toString()

    @Test
    fun loadsSortedCardsAndDpadCentrePlaysTheSelectedChannel() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        val grid = a.findViewById<GridView>(R.id.tv_grid)
        // The playlist has four entries but only three cards appear; the rtmp entry is the one
        // left out, and the rest are sorted by name.
        assertEquals("3 channel", a.count())
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(listOf("Alpha Sport", "Beta News", "Charlie"),
            (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Channel).name })

        // Index 2 is Charlie. D-pad centre starts PlayerActivity with its url extra and records
        // Charlie as the newest recent.
        grid.setSelection(2)
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(http.url("/stream/charlie"), intent.getStringExtra("url"))
        assertEquals("Charlie", Prefs.getRecents(a).first().name)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals(http.url("/stream/charlie"), player.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Next from Charlie wraps to Alpha Sport, which shows the intent carried the whole list,
        // not only the chosen channel.
        player.findViewById<ImageButton>(R.id.btn_next).performClick()
        assertEquals("Alpha Sport", player.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun thousandsOfChannelsOpenThePlayerWithinTheBinderLimit() = LocalHttp().use { http ->
        val a = open(http.serve("/big.m3u", bigPlaylist(http)))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertOpensTheWholeBigList(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun menuKeyOffersReloadDeactivateAndAbout() = LocalHttp().use { http ->
        val a = open(http.serve("/list.m3u", playlist(http)))
        // The menu key opens a three-item dialog. Item 0 reloads, so the loop waits for a second
        // fetch of the playlist and for the progress view to hide again.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(3, menu.listView.adapter.count)
        shadowOf(menu).clickOnItem(0)
        idleUntil { http.hits("/list.m3u").size == 2 && a.findViewById<ProgressBar>(R.id.progress).visibility == View.GONE }

        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // Item 1 asks for confirmation; its positive button wipes every preference and starts
        // ActivationActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the confirmation posted before the results are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs().all.isEmpty())
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun emptyPlaylistFailedFetchAndExpiredSession() = LocalHttp().use { http ->
        val empty = open(http.serve("/empty.m3u", "#EXTM3U\n"))
        assertEquals("Tidak ada channel", empty.count())
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.layout_tv_empty).visibility)

        // A 404 fetch shows a toast that names the playlist URL.
        open(http.serve("/gone.m3u", "", 404))
        assertEquals("Gagal: " + http.url("/gone.m3u"), ShadowToast.getTextOfLatestToast())

        LicenceServerStub().use { stub ->
            System.setProperty("ztv.api", stub.url)
            try {
                prefs().edit().putString("session_token", "tok").commit()
                val a = open(null)
                assertTrue(a.isFinishing)
                assertTrue(prefs().all.isEmpty())
                assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
            } finally { System.clearProperty("ztv.api") }
        }
    }
}
