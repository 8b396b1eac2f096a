/*
 * Keeps player settings, activation data, favorites and recent channels in one private
 * SharedPreferences file, fetched by name on every call. Favorites and recents are JSON arrays
 * stored as strings. Each change reads the array, edits it in memory and writes the whole string
 * back with apply(), which saves asynchronously. The launcher's isActivated check and clear() both
 * act on this same file.
 */
package id.sumi.ztv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Prefs {
    private const val NAME = "ztv_prefs"
    private const val K_TOKEN    = "session_token"
    private const val K_PLAYLIST = "playlist_url"
    private const val K_EXPIRES  = "expires"
    private const val K_EPG      = "epg_url"
    private const val K_ASPECT   = "aspect_mode"
    private const val K_KEEP_SCREEN_ON = "keep_screen_on"
    private const val K_FAVORITES = "favorites"
    private const val K_RECENTS  = "recents"

    private const val MAX_RECENTS = 20

    /**
     * Values kept under K_ASPECT; getAspectMode returns ASPECT_FIT when none is stored, and
     * setAspectMode stores whatever int it is given.
     */
    const val ASPECT_FIT  = 0
    const val ASPECT_FILL = 1
    const val ASPECT_ZOOM = 2

    // ── Player settings ───────────────────────────────────────────
    fun getAspectMode(ctx: Context): Int =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(K_ASPECT, ASPECT_FIT)

    fun setAspectMode(ctx: Context, mode: Int) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(K_ASPECT, mode).apply()

    // Keep screen on selama playback — default true
    fun getKeepScreenOn(ctx: Context): Boolean =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(K_KEEP_SCREEN_ON, true)

    fun setKeepScreenOn(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(K_KEEP_SCREEN_ON, on).apply()

    // ── Activation ────────────────────────────────────────────────
    fun saveActivation(ctx: Context, sessionToken: String, epgUrl: String, expires: String) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
            .putString(K_TOKEN, sessionToken)
            .putString(K_EPG, epgUrl)
            .putString(K_EXPIRES, expires)
            .remove(K_PLAYLIST)
            .apply()

    /**
     * Either a non-empty session token or a non-empty playlist URL counts; saveActivation removes
     * the playlist URL, so after it only the token matters.
     */
    fun isActivated(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        return !p.getString(K_TOKEN, null).isNullOrEmpty() || !p.getString(K_PLAYLIST, null).isNullOrEmpty()
    }

    fun getSessionToken(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(K_TOKEN, null)

    fun getPlaylistUrl(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(K_PLAYLIST, null)

    fun getExpires(ctx: Context): String? =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(K_EXPIRES, null)

    /**
     * Removes every key in the file, including settings, favorites and recents, so isActivated
     * turns false afterwards.
     */
    fun clear(ctx: Context) =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply()

    // ── Favorites (stored as JSON array of URLs) ──────────────────
    fun getFavorites(ctx: Context): MutableSet<String> {
        val raw = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(K_FAVORITES, "[]") ?: "[]"
        val set = mutableSetOf<String>()
        try {
            // A missing key reads as "[]" and malformed JSON leaves the set empty; repeated URLs
            // collapse to one entry.
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) set.add(arr.optString(i, ""))
        } catch (e: Exception) {}
        return set
    }

    fun isFavorite(ctx: Context, channelUrl: String): Boolean =
        getFavorites(ctx).contains(channelUrl)

    /**
     * Returns the new state. The set keeps insertion order, so a new favorite is written last; if
     * the stored array was unreadable, it is replaced by one holding only this URL.
     */
    fun toggleFavorite(ctx: Context, channelUrl: String): Boolean {
        val set = getFavorites(ctx)
        val nowFav = if (set.contains(channelUrl)) { set.remove(channelUrl); false } else { set.add(channelUrl); true }
        val arr = JSONArray()
        set.forEach { arr.put(it) }
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .edit().putString(K_FAVORITES, arr.toString()).apply()
        return nowFav
    }

    // ── Recents (FIFO, newest first, max 20) ──────────────────────
    data class RecentItem(val name: String, val url: String, val logo: String)

    fun pushRecent(ctx: Context, name: String, url: String, logo: String) {
        try {
            val p = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            val raw = p.getString(K_RECENTS, "[]") ?: "[]"
            val arr = JSONArray(raw)
            // Remove existing entry with same URL
            val cleaned = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i)
                // Elements that are not objects are dropped along with the old copy of this URL,
                // so the URL reappears only at the front.
                if (o != null && o.optString("url") != url) cleaned.put(o)
            }
            // Build new array: newest first
            val fresh = JSONArray()
            val entry = JSONObject().apply {
                put("name", name); put("url", url); put("logo", logo)
                put("ts", System.currentTimeMillis())
            }
            fresh.put(entry)
            // Append rest (up to MAX-1)
            for (i in 0 until minOf(cleaned.length(), MAX_RECENTS - 1)) {
                fresh.put(cleaned.getJSONObject(i))
            }
            // Any exception, such as corrupt stored JSON, is swallowed and leaves the stored list
            // unchanged.
            p.edit().putString(K_RECENTS, fresh.toString()).apply()
        } catch (e: Exception) {}
    }

    fun getRecents(ctx: Context): List<RecentItem> {
        val out = mutableListOf<RecentItem>()
        try {
            val raw = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString(K_RECENTS, "[]") ?: "[]"
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // Order is as stored, newest first; optString fills a missing field with an empty
                // string.
                val o = arr.optJSONObject(i) ?: continue
                out.add(RecentItem(o.optString("name"), o.optString("url"), o.optString("logo")))
            }
        } catch (e: Exception) {}
        return out
    }

    // ── Cache-buster ──────────────────────────────────────────────
    // Clears ImageLoader bitmap cache
    fun clearCache(ctx: Context) = ImageLoader.clear()
}
