package id.sumi.ztv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): runs ztv in its host, Robolectric, with the licence-server
 * stand-in behind ztv.api. Launches the LAUNCHER activity as a device's launcher would, follows
 * the activity it starts and prints that activity's class and the texts of its visible views.
 * Its name keeps Surefire's default patterns from running it with the tests.
 */
@RunWith(RobolectricTestRunner::class)
class ZtvLauncher {

    @Test
    fun launch() = LicenceServerStub().use { stub ->
        System.setProperty("ztv.api", stub.url)
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        val main = Robolectric.buildActivity(activityClass(launcher.name), intent).setup().get()
        val next = shadowOf(main).nextStartedActivity
        val screen = Robolectric.buildActivity(activityClass(next.component!!.className), next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        println("ztv started ${launcher.name}, which opened ${screen.javaClass.name}:")
        printTexts(screen.window.decorView)
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<out Activity>

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && (view.text.isNotEmpty() || !view.hint.isNullOrEmpty())) {
            println("  ${view.javaClass.simpleName}: " + view.text.ifEmpty { "(${view.hint})" })
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
