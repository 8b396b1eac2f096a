/*
 * Shows the activity's playlist as a grid of channel cards for a TV remote, and starts the player
 * for the chosen card. onCreate binds the grid to an adapter that reads the shared `channels`
 * list, then calls loadChannels. loadChannels fetches and parses the playlist on a background
 * thread and swaps the result into that list on the UI thread. playChannel passes the whole sorted
 * list to PlayerActivity as parallel string lists plus an index. The Menu key opens reload,
 * deactivate and about options, and both deactivation and an expired session clear preferences and
 * restart ActivationActivity in a fresh task.
 */
package id.sumi.ztv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class TvMainActivity : Activity() {

    private lateinit var grid: GridView
    private lateinit var progress: ProgressBar
    private lateinit var tvCount: TextView
    private lateinit var layoutEmpty: LinearLayout
    /**
     * The adapter holds this same list instance, so it must be changed in place and only on the UI
     * thread, followed by notifyDataSetChanged.
     */
    private val channels = mutableListOf<Channel>()
    private lateinit var adapter: TvAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)

        grid = findViewById(R.id.tv_grid)
        progress = findViewById(R.id.progress)
        tvCount = findViewById(R.id.tv_count)
        layoutEmpty = findViewById(R.id.layout_tv_empty)

        adapter = TvAdapter(this, channels)
        grid.adapter = adapter
        grid.selector = getDrawable(R.drawable.grid_selector_overlay)  // stroke di atas, tidak geser item
        grid.isDrawSelectorOnTop = true
        // The bounds check ignores a position that no longer exists in the list.
        grid.setOnItemClickListener { _, _, pos, _ ->
            if (pos < channels.size) playChannel(channels[pos])
        }
        // Handle OK/D-pad Center dari GridView
        grid.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                // selectedItemPosition is negative when nothing is selected, so the range check
                // returns false and the key goes on to normal handling.
                val pos = grid.selectedItemPosition
                if (pos >= 0 && pos < channels.size) {
                    playChannel(channels[pos])
                    true
                } else false
            } else false
        }

        loadChannels()
    }

    private fun playChannel(ch: Channel) {
        Prefs.pushRecent(this, ch.name, ch.url, ch.logo)
        // Cari index di list channels yang sudah di-sort
        val idx = channels.indexOfFirst { it.url == ch.url }.coerceAtLeast(0)
        val i = Intent(this, PlayerActivity::class.java).apply {
            putExtra("name", ch.name)
            putExtra("url", ch.url)
            putExtra("logo", ch.logo)
            // Pass the already-sorted channel list to PlayerActivity
            putStringArrayListExtra("channel_names", ArrayList(channels.map { it.name }))
            putStringArrayListExtra("channel_urls", ArrayList(channels.map { it.url }))
            putStringArrayListExtra("channel_logos", ArrayList(channels.map { it.logo }))
            putStringArrayListExtra("channel_groups", ArrayList(channels.map { it.group }))
            // Each list keeps the order of channels, so entry i of every list describes the same
            // channel; header and kodiprop maps are flattened to strings with Channel.mapToString.
            putStringArrayListExtra("channel_headers", ArrayList(channels.map { Channel.mapToString(it.httpHeaders) }))
            putStringArrayListExtra("channel_kodiprops", ArrayList(channels.map { Channel.mapToString(it.kodiProps) }))
            putExtra("channel_index", idx)
        }
        PlayerActivity.start(this, i)
    }

    // ── Remote key handler ─────────────────────────────────────────────
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        // Returning true consumes the key, so the system default for Menu does not run.
        KeyEvent.KEYCODE_MENU -> { showOptions(); true }
        // Same selection check as the grid key listener; with no valid selection the default
        // handling runs.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            val pos = grid.selectedItemPosition
            if (pos >= 0 && pos < channels.size) {
                playChannel(channels[pos])
                true
            } else super.onKeyDown(keyCode, event)
        }
        else -> super.onKeyDown(keyCode, event)
    }

    private fun showOptions() {
        // Array order must match the indices 0, 1 and 2 in the when below.
        val opts = arrayOf("Muat Ulang Playlist", "Keluar / Deactivate", "Tentang")
        AlertDialog.Builder(this)
            .setTitle("ztv — Menu")
            .setItems(opts) { _, which ->
                when (which) {
                    0 -> loadChannels()
                    1 -> confirmDeactivate()
                    2 -> showAbout()
                }
            }.show()
    }

    private fun confirmDeactivate() {
        AlertDialog.Builder(this)
            .setTitle("Keluar")
            .setMessage("Yakin ingin keluar? Anda harus memasukkan kode aktivasi lagi.")
            .setPositiveButton("Ya, Keluar") { _, _ ->
                Prefs.clear(this)
                // Besides preferences, this also empties ImageLoader's cache.
                ImageLoader.clear()
                val i = Intent(this, ActivationActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes this activity and the rest of the task, so Back
                // cannot return to the channel grid.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(i); finish()
            }
            .setNegativeButton("Batal", null).show()
    }

    private fun showAbout() {
        // Shows "-" when no expiry is stored.
        val exp = Prefs.getExpires(this) ?: "-"
        AlertDialog.Builder(this)
            .setTitle("Tentang ztv")
            .setMessage("ztv v2.7.2\n\nAplikasi IPTV player.\n\nMasa berlaku: $exp\n\n© 2026 Kirana")
            .setPositiveButton("Tutup", null).show()
    }

    /**
     * Reached from loadChannels through runOnUiThread when the fetch throws
     * SessionExpiredException.
     */
    private fun onSessionExpired() {
        Toast.makeText(this, "Sesi berakhir, silakan aktivasi ulang", Toast.LENGTH_LONG).show()
        Prefs.clear(this)
        val i = Intent(this, ActivationActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i); finish()
    }

    // ── Data ───────────────────────────────────────────────────────────
    private fun loadChannels() {
        // Only the spinner shows until the background result arrives.
        progress.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        grid.visibility = View.GONE
        thread {
            try {
                val sessionToken = Prefs.getSessionToken(this)
                // A non-null, non-empty token selects the secure fetch; otherwise the stored
                // playlist URL is used, and a missing URL throws into the generic catch, which
                // shows a toast.
                val content = if (!sessionToken.isNullOrEmpty()) {
                    ApiClient.fetchSecurePlaylist(sessionToken)
                } else {
                    // Fallback ke URL playlist biasa jika belum ada session token
                    val url = Prefs.getPlaylistUrl(this) ?: throw Exception("Playlist tidak ditemukan")
                    ApiClient.fetchPlaylist(url)
                }
                // Parsing and sorting stay off the UI thread; the lowercase key makes the order
                // case-insensitive, so "bbc" comes before "CNN".
                val list = M3uParser.parse(content).sortedBy { it.name.lowercase() }
                runOnUiThread {
                    progress.visibility = View.GONE
                    // Replaced in place because the adapter reads this exact list.
                    channels.clear(); channels.addAll(list)
                    adapter.notifyDataSetChanged()
                    tvCount.text = if (list.isEmpty()) "Tidak ada channel"
                                   else "${list.size} channel"
                    if (list.isEmpty()) {
                        layoutEmpty.visibility = View.VISIBLE
                    } else {
                        grid.visibility = View.VISIBLE
                        // Focus and selection at 0 let the OK key play a channel right away.
                        grid.requestFocus()
                        grid.setSelection(0)
                    }
                }
            } catch (e: ApiClient.SessionExpiredException) {
                // This catch comes before the generic one, so an expired session goes to
                // onSessionExpired instead of the toast.
                runOnUiThread { onSessionExpired() }
            } catch (e: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    // A failed reload shows the channels loaded before, which keys still select.
                    if (channels.isEmpty()) layoutEmpty.visibility = View.VISIBLE else grid.visibility = View.VISIBLE
                    // Falls back to "periksa koneksi" when the exception has no message.
                    Toast.makeText(this, "Gagal: ${e.message ?: "periksa koneksi"}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Caches a card's views in its tag so recycled cards skip findViewById.
     */
    private class Holder(
        val ivLogo: ImageView,
        val tvName: TextView
    )

    // ── Adapter ───────────────────────────────────────────────────────
    class TvAdapter(
        private val ctx: Context,
        private val items: List<Channel>
    ) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(pos: Int) = items[pos]
        /**
         * The id is just the position; it changes after each reload and re-sort.
         */
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val h: Holder
            // A card is inflated only when the grid offers no recycled view.
            if (convertView == null) {
                view = LayoutInflater.from(ctx).inflate(R.layout.item_tv_card, parent, false)
                h = Holder(view.findViewById(R.id.iv_logo), view.findViewById(R.id.tv_name))
                view.tag = h
            } else {
                view = convertView; h = view.tag as Holder
            }
            val ch = items[pos]
            h.tvName.text = ch.name
            // Runs on every bind, including recycled cards, so the ImageView is pointed at the
            // current channel's logo.
            ImageLoader.load(ch.logo, h.ivLogo)
            // Biarkan GridView yang handle focus
            view.isFocusable = false
            // A non-clickable card leaves taps to the grid's item click listener.
            view.isClickable = false
            return view
        }
    }
}
