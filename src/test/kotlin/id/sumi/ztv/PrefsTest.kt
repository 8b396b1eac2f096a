/*
 * Exercises Prefs against the app's shared preferences: favourites, the capped recents list and
 * activation state. It also covers what happens when stored JSON fails to parse and what
 * Prefs.clear removes. Robolectric gives each test a fresh application, so every test starts from
 * empty preferences.
 */
package id.sumi.ztv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun favouritesToggleByUrlAndAreStored() {
        // toggleFavorite returns the new state: true when the URL is added, false when it is
        // removed.
        assertTrue(Prefs.toggleFavorite(ctx, "http://a"))
        assertTrue(Prefs.toggleFavorite(ctx, "http://b"))
        assertFalse(Prefs.toggleFavorite(ctx, "http://a"))
        assertEquals(setOf("http://b"), Prefs.getFavorites(ctx))

        // Stored JSON that fails to parse reads back as an empty set, not an error.
        prefs().edit().putString("favorites", "not json").commit()
        assertTrue(Prefs.getFavorites(ctx).isEmpty())
    }

    @Test
    fun recentsAreNewestFirstOncePerUrlAndAtMostTwenty() {
        // After 25 distinct URLs only the newest 20 remain, ch25 down to ch6.
        for (i in 1..25) Prefs.pushRecent(ctx, "ch$i", "http://$i", "")
        var recents = Prefs.getRecents(ctx)
        assertEquals(20, recents.size)
        assertEquals((25 downTo 6).map { "http://$it" }, recents.map { it.url })

        // Pushing a URL already present moves it to the front with the new name and logo, drops
        // the old entry and keeps the size at 20.
        Prefs.pushRecent(ctx, "again", "http://10", "logo")
        recents = Prefs.getRecents(ctx)
        assertEquals(20, recents.size)
        assertEquals(Prefs.RecentItem("again", "http://10", "logo"), recents.first())
        assertEquals(1, recents.count { it.url == "http://10" })
    }

    @Test
    fun activationCountsATokenOrAPlaylistUrlAndClearWipesAll() {
        assertFalse(Prefs.isActivated(ctx))
        // Saving a session token is enough to count as activated.
        Prefs.saveActivation(ctx, "tok", "http://epg", "2027-01-01")
        assertTrue(Prefs.isActivated(ctx))
        Prefs.toggleFavorite(ctx, "http://a")
        Prefs.clear(ctx)
        assertFalse(Prefs.isActivated(ctx))
        // clear removes every key, favourites included, not just the activation data.
        assertTrue(prefs().all.isEmpty())
    }
}
