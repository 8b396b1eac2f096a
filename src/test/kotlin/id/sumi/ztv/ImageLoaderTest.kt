/*
 * Checks that ImageLoader shows the placeholder first, then the logo scaled down, and serves a
 * repeat load from its cache. Logos are real PNGs drawn with AWT in the test and served by
 * LocalHttp, and the image views come from the channel grid. A second test loads two URLs into one
 * view, the first one slower, and expects only the newer image to stay once both responses have
 * arrived.
 */
package id.sumi.ztv

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.GridView
import android.widget.ImageView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    private fun png(w: Int, h: Int) =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun ImageView.size() = (drawable as BitmapDrawable).bitmap.let { it.width to it.height }
    /**
     * A view counts as the placeholder when its drawable was made from the placeholder resource.
     */
    private fun ImageView.isPlaceholder() = shadowOf(drawable).createdFromResId == R.drawable.ic_channel_placeholder

    private fun logos(http: LocalHttp): List<ImageView> {
        val list = openLoaded(ChannelListActivity::class.java, http.serve("/list.m3u", playlist(http)), R.id.layout_loading)
        val grid = list.findViewById<GridView>(R.id.grid)
        return listOf("Alpha Sport", "Beta News", "Charlie").map { grid.card(it).findViewById(R.id.iv_logo) }
    }

    @Test
    fun gridShowsPlaceholdersThenTheLogoScaledDownAndCached() = LocalHttp().use { http ->
        http.serve("/logo/beta.png", png(1024, 512))
        // Alpha stays on its placeholder while beta's logo loads.
        val (alpha, beta) = logos(http)
        assertEquals(true, alpha.isPlaceholder())
        idleUntil { !beta.isPlaceholder() }
        // The 1024x512 image is scaled by the same factor in both directions, so 256x128 keeps its
        // 2:1 ratio.
        assertEquals(256 to 128, beta.size())

        ImageLoader.load(http.url("/logo/beta.png"), alpha)
        // A cached logo is set at once without waiting, and the server still has only one hit.
        assertEquals(256 to 128, alpha.size())
        assertEquals(1, http.hits("/logo/beta.png").size)

        // After clearCache the same URL shows the placeholder again and is downloaded a second
        // time.
        Prefs.clearCache(alpha.context)
        ImageLoader.load(http.url("/logo/beta.png"), alpha)
        assertEquals(true, alpha.isPlaceholder())
        idleUntil { http.hits("/logo/beta.png").size == 2 && !alpha.isPlaceholder() }
    }

    @Test
    fun aRecycledViewKeepsOnlyItsNewestUrl() = LocalHttp().use { http ->
        val view = logos(http)[2]
        // The slow logo answers 500 ms late, so it arrives after the fast one even though it was
        // requested first.
        val slow = http.serve("/logo/slow.png", png(200, 200), delayMs = 500)
        val fast = http.serve("/logo/fast.png", png(100, 50))
        ImageLoader.load(slow, view)
        ImageLoader.load(fast, view)
        idleUntil { !view.isPlaceholder() }
        // Waiting past the slow response and then idling the main looper lets any late callback
        // run before the size is checked.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100 to 50, view.size())
    }
}
