/*
 * Loads remote images into ImageViews through a shared LRU memory cache and a four-thread download
 * pool. load shows a placeholder and tags the view with the URL. A worker then downloads, shrinks
 * and caches the bitmap, and posts it back only if the view's tag still holds that URL, so a
 * recycled view keeps its new content.
 */
package id.sumi.ztv

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ImageLoader {
    private val maxMemKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()

    // Memory cache: max 1/8 of available heap in KB
    private val cache = object : LruCache<String, Bitmap>(maxMemKb / 8) {
        // Sizes are in KB to match the maxMemKb / 8 budget; a 256x256 bitmap at 4 bytes per pixel
        // counts as 256.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    private val executor = Executors.newFixedThreadPool(4)

    fun load(url: String, view: ImageView) {
        if (url.isEmpty()) {
            view.setImageResource(R.drawable.ic_channel_placeholder)
            // Clearing the tag stops a pending download for the view's previous URL from replacing
            // the placeholder.
            view.tag = null
            return
        }

        // Cache hit
        cache.get(url)?.let {
            view.setImageBitmap(it)
            view.tag = url
            return
        }

        // Mark view with target URL — dicek oleh post() untuk deteksi view recycled
        view.tag = url
        view.setImageResource(R.drawable.ic_channel_placeholder)

        executor.execute {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout    = 10_000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "ztv/2.0")
                // If the data cannot be decoded, the result is null, nothing is cached and the
                // placeholder stays.
                val raw = try { BitmapFactory.decodeStream(conn.inputStream) } finally { conn.disconnect() }
                val bmp = raw?.let { scaleDown(it) }

                if (bmp != null) {
                    cache.put(url, bmp)
                    view.post {
                        // Hanya apply jika view masih untuk URL ini (bukan recycled)
                        if (view.tag == url) view.setImageBitmap(bmp)
                    }
                }
            } catch (e: Exception) {
                // Network error — placeholder tetap, tidak crash
            }
        }
    }

    /**
     * Fits the longer side to 256 and keeps the ratio, so 1024x512 becomes 256x128; images within
     * 256 are returned unchanged.
     */
    private fun scaleDown(b: Bitmap): Bitmap {
        val max = 256
        val w = b.width; val h = b.height
        if (w <= max && h <= max) return b
        val scale = max.toFloat() / maxOf(w, h)
        return Bitmap.createScaledBitmap(b, (w * scale).toInt(), (h * scale).toInt(), true)
    }

    fun clear() = cache.evictAll()
}
