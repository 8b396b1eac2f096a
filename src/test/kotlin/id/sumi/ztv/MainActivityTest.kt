/*
 * Checks the launch routing of MainActivity: it finishes itself and starts exactly one next
 * screen, chosen first by stored activation state and then by UI mode. Each step changes one
 * input, first the stored playlist_url and then the television mode type, so the expected target
 * moves from activation to the list to the TV screen.
 */
package id.sumi.ztv

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds a new MainActivity through its full lifecycle, asserts it finished, and returns the
     * class name of the activity it started.
     */
    private fun route(): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        return shadowOf(main).nextStartedActivity.component!!.className
    }

    @Test
    fun routesByActivationThenByTelevision() {
        assertEquals(ActivationActivity::class.java.name, route())

        // A stored playlist_url alone counts as activated, so the route moves on from the
        // activation screen.
        prefs().edit().putString("playlist_url", "http://127.0.0.1:1/list.m3u").commit()
        assertEquals(ChannelListActivity::class.java.name, route())

        val ui = RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Switching the UiModeManager shadow to television while still activated sends the route
        // to the TV screen instead.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(TvMainActivity::class.java.name, route())
    }
}
