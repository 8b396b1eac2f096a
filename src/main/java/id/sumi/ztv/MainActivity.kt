/*
 * Picks the launch screen and finishes itself so it leaves no back-stack entry. It opens
 * activation when Prefs reports no token or playlist, the TV home in television UI mode, and the
 * channel list otherwise.
 */
package id.sumi.ztv

import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when {
            !Prefs.isActivated(this) -> startActivity(Intent(this, ActivationActivity::class.java))
            isTelevision() -> startActivity(Intent(this, TvMainActivity::class.java))
            else -> startActivity(Intent(this, ChannelListActivity::class.java))
        }
        finish()
    }

    private fun isTelevision(): Boolean {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // Only television mode counts; every other mode gets the channel list.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }
}
