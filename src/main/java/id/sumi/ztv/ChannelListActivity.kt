/*
 * Shows the playlist as a grid of channels that can be filtered by category chip and search text,
 * sorted, marked as favorite and opened in the player. loadPlaylist fetches and parses the
 * playlist on a background thread, then on the UI thread fills channels, rebuilds the category
 * chips and calls applyFilter. applyFilter rebuilds filtered, which the adapter reads directly,
 * then refreshes the count and the empty state. Every change to search, category, sort or
 * favorites goes back through applyFilter. The loading, error, empty and grid views are switched
 * so that at most one of them shows at a time.
 */
package id.sumi.ztv

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

class ChannelListActivity : Activity() {

    /**
     * Full parsed playlist; replaced only by a successful loadPlaylist and never filtered in
     * place.
     */
    private val channels = ArrayList<Channel>()
    /**
     * Visible subset of channels in display order; the adapter holds this same list object, so it
     * must be mutated in place and never reassigned.
     */
    private val filtered = ArrayList<Channel>()
    private var sortMode = SORT_NAME
    private val categories = ArrayList<String>()
    /**
     * Either "Semua" (all), "★ Favorit" (favorites only) or a group name taken from the playlist;
     * applyFilter compares against these exact strings.
     */
    private var selectedCategory = "Semua"
    /**
     * Already trimmed; applyFilter lowercases it before matching.
     */
    private var searchQuery = ""

    private lateinit var grid: GridView
    private lateinit var layoutLoading: LinearLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutError: LinearLayout
    private lateinit var tvCount: TextView
    private lateinit var tvErrorMsg: TextView
    private lateinit var tvEmptyHint: TextView
    private lateinit var searchBar: LinearLayout
    private lateinit var etSearch: EditText
    private lateinit var categoryScroll: HorizontalScrollView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var adapter: ChannelAdapter

    companion object {
        const val SORT_NAME     = 0
        const val SORT_CATEGORY = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_list)

        grid             = findViewById(R.id.grid)
        layoutLoading    = findViewById(R.id.layout_loading)
        layoutEmpty      = findViewById(R.id.layout_empty)
        layoutError      = findViewById(R.id.layout_error)
        tvCount          = findViewById(R.id.tv_count)
        tvErrorMsg       = findViewById(R.id.tv_error_msg)
        tvEmptyHint      = findViewById(R.id.tv_empty_hint)
        searchBar        = findViewById(R.id.search_bar)
        etSearch         = findViewById(R.id.et_search)
        categoryScroll   = findViewById(R.id.category_scroll)
        categoryContainer = findViewById(R.id.category_container)
        val btnSearch      = findViewById<ImageButton>(R.id.btn_search)
        val btnMenu        = findViewById<ImageButton>(R.id.btn_menu)
        val btnSearchClose = findViewById<ImageButton>(R.id.btn_search_close)
        val btnEmptyRefresh = findViewById<Button>(R.id.btn_empty_refresh)
        val btnErrorRetry  = findViewById<Button>(R.id.btn_error_retry)

        // Grid columns: 2 portrait, 3 landscape
        val orientation = resources.configuration.orientation
        // Orientation is read only here, so the column count is fixed for the life of this
        // activity instance.
        grid.numColumns = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2

        // The favorite callback toggles, toasts the new state and reruns applyFilter so stars,
        // sorting and the Favorit category reflect the change.
        adapter = ChannelAdapter(this, filtered,
            onClick    = { ch -> playChannel(ch) },
            onFavClick = { ch ->
                val nowFav = Prefs.toggleFavorite(this, ch.url)
                Toast.makeText(this,
                    if (nowFav) "Ditambahkan ke favorit" else "Dihapus dari favorit",
                    Toast.LENGTH_SHORT).show()
                applyFilter()
            },
            isFav = { ch -> Prefs.isFavorite(this, ch.url) }
        )
        grid.adapter = adapter

        // Long press channel info
        grid.setOnItemLongClickListener { _, _, pos, _ ->
            if (pos < filtered.size) showChannelInfo(filtered[pos])
            true
        }



        btnSearch.setOnClickListener { toggleSearch(true) }
        btnSearchClose.setOnClickListener { toggleSearch(false) }

        btnMenu.setOnClickListener { view -> showOverflowMenu(view) }
        btnEmptyRefresh.setOnClickListener { loadPlaylist() }
        btnErrorRetry.setOnClickListener { loadPlaylist() }

        // Filtering runs on every edit, so the search action only needs to dismiss the keyboard.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim() ?: ""
                applyFilter()
            }
        })

        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard()
                true
            } else false
        }

        loadPlaylist()
    }

    private fun playChannel(ch: Channel) {
        Prefs.pushRecent(this, ch.name, ch.url, ch.logo)
        // Clicks come from the grid, so the player normally receives the filtered list; the full
        // list is used only when filtered is empty.
        val list = if (filtered.isNotEmpty()) filtered else channels
        // indexOfFirst gives -1 when no url matches, and coerceAtLeast turns that into 0 so the
        // player starts at the first entry.
        val idx = list.indexOfFirst { it.url == ch.url }.coerceAtLeast(0)
        val i = Intent(this, PlayerActivity::class.java).apply {
            putExtra("name",  ch.name)
            putExtra("url",   ch.url)
            putExtra("logo",  ch.logo)
            // All six lists are built from the same list in the same order, so one index selects
            // the matching name, url, logo, group, headers and props.
            putStringArrayListExtra("channel_names",  ArrayList(list.map { it.name }))
            putStringArrayListExtra("channel_urls",   ArrayList(list.map { it.url }))
            putStringArrayListExtra("channel_logos",  ArrayList(list.map { it.logo }))
            putStringArrayListExtra("channel_groups", ArrayList(list.map { it.group }))
            // Header and prop maps are flattened with Channel.mapToString because an Intent string
            // list cannot hold maps.
            putStringArrayListExtra("channel_headers", ArrayList(list.map { Channel.mapToString(it.httpHeaders) }))
            putStringArrayListExtra("channel_kodiprops", ArrayList(list.map { Channel.mapToString(it.kodiProps) }))
            putExtra("channel_index", idx)
        }
        PlayerActivity.start(this, i)
    }

    /**
     * The dialog text is built once, so the favorite line and the neutral button label reflect the
     * state at the moment the dialog opens.
     */
    private fun showChannelInfo(ch: Channel) {
        val fav = Prefs.isFavorite(this, ch.url)
        val msg = buildString {
            append("Nama: ${ch.name}\n")
            append("Kategori: ${ch.group.ifEmpty { "-" }}\n")
            append("Favorit: ${if (fav) "Ya" else "Tidak"}\n")
            if (ch.httpHeaders.isNotEmpty()) {
                append("Headers:\n")
                for ((k, v) in ch.httpHeaders) {
                    append("  $k: $v\n")
                }
            }
            if (ch.kodiProps.isNotEmpty()) {
                append("Kodi Props:\n")
                for ((k, v) in ch.kodiProps) {
                    append("  $k=$v\n")
                }
            }
            if (ch.needsWidevine()) {
                append("DRM: Widevine\n")
                append("License: ${ch.widevineLicenseUrl()}\n")
            }
            append("Stream: ${maskUrl(ch.url)}")
        }
        AlertDialog.Builder(this)
            .setTitle("Info Channel")
            .setMessage(msg)
            .setPositiveButton("Putar") { _, _ -> playChannel(ch) }
            .setNeutralButton(if (fav) "Hapus Favorit" else "Jadi Favorit") { _, _ ->
                Prefs.toggleFavorite(this, ch.url)
                applyFilter()
            }
            .setNegativeButton("Tutup", null)
            .show()
    }

    private fun maskUrl(url: String): String {
        // A url of 80 characters becomes its first 47 characters plus "...", 50 in total; a url of
        // exactly 60 characters is shown unchanged.
        return if (url.length > 60) url.take(47) + "..." else url
    }

    private fun toggleSearch(show: Boolean) {
        searchBar.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            etSearch.requestFocus()
            showKeyboard()
        } else {
            // Clearing the text also fires the TextWatcher, which resets the query and filters
            // again.
            etSearch.setText("")
            searchQuery = ""
            applyFilter()
            hideKeyboard()
        }
    }

    private fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
    }

    private fun showOverflowMenu(anchor: View) {
        // The menu item ids below are what the click handler switches on, while the display order
        // follows the order of the add calls.
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, "Muat Ulang Playlist")
        // The check mark shows the active sort mode; the labels are rebuilt each time the menu
        // opens.
        popup.menu.add(0, 4, 0, if (sortMode == SORT_NAME) "Urut: Nama ✓" else "Urut berdasarkan Nama")
        popup.menu.add(0, 5, 0, if (sortMode == SORT_CATEGORY) "Urut: Kategori ✓" else "Urut berdasarkan Kategori")
        popup.menu.add(0, 6, 0, "Hapus Cache Gambar")
        popup.menu.add(0, 2, 0, "Keluar / Deactivate")
        popup.menu.add(0, 3, 0, "Tentang")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> { loadPlaylist(); true }
                // Changing the sort mode only re-sorts through applyFilter; the playlist is not
                // fetched again.
                4 -> { sortMode = SORT_NAME; applyFilter(); true }
                5 -> { sortMode = SORT_CATEGORY; applyFilter(); true }
                6 -> { Prefs.clearCache(this); Toast.makeText(this, "Cache gambar dibersihkan", Toast.LENGTH_SHORT).show(); true }
                2 -> { confirmDeactivate(); true }
                3 -> { showAbout(); true }
                else -> false
            }
        }
        popup.show()
    }

    private fun confirmDeactivate() {
        AlertDialog.Builder(this)
            .setTitle("Keluar")
            .setMessage("Yakin ingin keluar? Anda harus memasukkan kode aktivasi lagi untuk menggunakan aplikasi.")
            .setPositiveButton("Ya, Keluar") { _, _ ->
                Prefs.clear(this)
                ImageLoader.clear()
                val i = Intent(this, ActivationActivity::class.java).apply {
                    // NEW_TASK together with CLEAR_TASK drops this activity and everything beneath
                    // it, so Back cannot return to the channel list.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                startActivity(i)
                finish()
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun showAbout() {
        // A null expiry date is shown as "-".
        val expires = Prefs.getExpires(this)
        AlertDialog.Builder(this)
            .setTitle("Tentang ztv")
            .setMessage("ztv v2.1\n\nAplikasi IPTV player.\n\nMasa berlaku: ${expires ?: "-"}\n\n© 2026 Nara")
            .setPositiveButton("Tutup", null)
            .show()
    }

    private fun applyFilter() {
        // Rebuilt from scratch on each call, so no earlier filter result carries over.
        filtered.clear()
        val q = searchQuery.lowercase()
        // Favorites are read once per pass and matched by channel url.
        val favs = Prefs.getFavorites(this)

        for (ch in channels) {
            val matchCategory = when (selectedCategory) {
                "Semua" -> true
                "★ Favorit" -> ch.url in favs
                else -> ch.group == selectedCategory
            }
            // Matching is case-insensitive against name or group; for example the query "news"
            // keeps a channel named "BBC News" and also one whose group is "News".
            val matchQuery = q.isEmpty()
                    || ch.name.lowercase().contains(q)
                    || ch.group.lowercase().contains(q)
            if (matchCategory && matchQuery) filtered.add(ch)
        }

        if (sortMode == SORT_NAME) {
            filtered.sortBy { it.name.lowercase() }
        } else {
            // Sorts by group, then by name; channels with an empty group sort first because an
            // empty string orders before any other.
            filtered.sortWith(compareBy({ it.group.lowercase() }, { it.name.lowercase() }))
        }

        // The adapter reads filtered directly, so this notification is what makes the grid show
        // the new contents.
        adapter.notifyDataSetChanged()
        updateCount()
        updateStates()
    }

    private fun updateCount() {
        // For example "5 dari 20 channel"; the text stays blank until a playlist with at least one
        // channel is loaded.
        tvCount.text = if (channels.isEmpty()) "" else "${filtered.size} dari ${channels.size} channel"
    }

    private fun updateStates() {
        val hasData = filtered.isNotEmpty()
        grid.visibility = if (hasData) View.VISIBLE else View.GONE
        // The empty view appears only when nothing matches and neither the error nor the loading
        // view is showing, so a later filter does not cover an error message.
        layoutEmpty.visibility = if (!hasData && layoutError.visibility != View.VISIBLE
            && layoutLoading.visibility != View.VISIBLE) View.VISIBLE else View.GONE
        if (!hasData && layoutEmpty.visibility == View.VISIBLE) {
            // Separates a playlist that is truly empty from a search or category filter that
            // matched nothing.
            tvEmptyHint.text = if (searchQuery.isEmpty() && selectedCategory == "Semua")
                "Playlist kosong" else "Tidak ada hasil untuk filter saat ini"
        }
    }

    private fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        layoutError.visibility = View.GONE
        grid.visibility = View.GONE
    }

    private fun showError(msg: String) {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        grid.visibility = View.GONE
        tvErrorMsg.text = msg
    }

    private fun buildCategories() {
        // The two fixed entries always come first, then each non-empty group in the order it first
        // appears in the playlist.
        categories.clear()
        categories.add("Semua")
        categories.add("★ Favorit")
        val seen = LinkedHashSet<String>()
        for (ch in channels) {
            // seen.add returns false for a group already recorded, so each group gets a single
            // chip.
            if (ch.group.isNotEmpty() && seen.add(ch.group)) categories.add(ch.group)
        }
        categoryContainer.removeAllViews()
        categoryScroll.visibility = View.VISIBLE
        for (cat in categories) {
            val btn = Button(this).apply {
                text = cat
                isAllCaps = false
                textSize = 13f
                minHeight = 0
                minimumHeight = 0
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 16, 0) }
                // Only the chip equal to selectedCategory gets the highlighted colors.
                updateChipStyle(this, cat == selectedCategory)
            }
            btn.setOnClickListener {
                // Chips are fully rebuilt on every selection so the highlight moves to the chosen
                // chip, then the grid is filtered.
                selectedCategory = cat
                buildCategories()
                applyFilter()
            }
            categoryContainer.addView(btn)
        }
    }

    private fun updateChipStyle(btn: Button, selected: Boolean) {
        if (selected) {
            // Colors are given as ARGB values, with full opacity in the top byte.
            btn.setBackgroundColor(0xFF00D2A0.toInt())
            btn.setTextColor(0xFF000000.toInt())
        } else {
            btn.setBackgroundColor(0xFF2C2C2E.toInt())
            btn.setTextColor(0xFFFFFFFF.toInt())
        }
    }

    private fun fetchPlaylistContent(): String {
        val token = Prefs.getSessionToken(this)
        // A stored session token takes precedence; the stored playlist url is used only when the
        // token is null or empty.
        if (!token.isNullOrEmpty()) {
            return ApiClient.fetchSecurePlaylist(token)
        }
        // With neither a token nor a url the exception message becomes the text of the error view
        // in loadPlaylist.
        val url = Prefs.getPlaylistUrl(this) ?: throw Exception("Playlist tidak ditemukan. Silakan aktivasi ulang.")
        return ApiClient.fetchPlaylist(url)
    }

    private fun onSessionExpired() {
        // Prefs are cleared and the task is reset, the same exit path as a confirmed deactivation
        // except that the image loader is not cleared.
        Toast.makeText(this, "Sesi berakhir, silakan aktivasi ulang", Toast.LENGTH_LONG).show()
        Prefs.clear(this)
        val i = Intent(this, ActivationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(i)
        finish()
    }

    private fun loadPlaylist() {
        showLoading()
        // Network access and parsing run off the UI thread; every view change goes back through
        // runOnUiThread.
        thread {
            try {
                val content = fetchPlaylistContent()
                val list = M3uParser.parse(content)
                runOnUiThread {
                    // The loading view is hidden before applyFilter so updateStates may show the
                    // empty view if nothing matches.
                    layoutLoading.visibility = View.GONE
                    channels.clear()
                    channels.addAll(list)
                    // A reload always returns to the all category because the old group may be
                    // absent from the new playlist; the search query and sort mode are kept.
                    selectedCategory = "Semua"
                    buildCategories()
                    applyFilter()
                    if (list.isEmpty()) {
                        Toast.makeText(this, "Playlist kosong", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: ApiClient.SessionExpiredException) {
                runOnUiThread { onSessionExpired() }
            } catch (e: Exception) {
                runOnUiThread {
                    // A failure during fetch or parse leaves channels unchanged and only shows the
                    // error view with the exception message or a default text.
                    showError(e.message ?: "Gagal memuat playlist. Periksa koneksi internet Anda.")
                }
            }
        }
    }

    // -- Adapter --
    class ChannelAdapter(
        private val ctx: Context,
        private val items: List<Channel>,
        private val onClick: (Channel) -> Unit,
        private val onFavClick: (Channel) -> Unit,
        private val isFav: (Channel) -> Boolean
    ) : BaseAdapter() {

        /**
         * Caches the row's child views in the view tag so recycled rows skip findViewById.
         */
        private data class Holder(
            val ivLogo: ImageView,
            val tvName: TextView,
            val tvGroup: TextView,
            val tvLive: TextView,
            val btnFav: ImageButton
        )

        override fun getCount() = items.size
        override fun getItem(pos: Int) = items[pos]
        /**
         * Ids are positions, so they change whenever applyFilter reorders the list.
         */
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val h: Holder
            // A null convertView means a new row is inflated; otherwise a recycled row and its
            // holder are reused.
            if (convertView == null) {
                view = LayoutInflater.from(ctx).inflate(R.layout.item_channel_grid, parent, false)
                h = Holder(
                    view.findViewById(R.id.iv_logo),
                    view.findViewById(R.id.tv_name),
                    view.findViewById(R.id.tv_group),
                    view.findViewById(R.id.tv_live),
                    view.findViewById(R.id.btn_fav)
                )
                view.tag = h
            } else {
                view = convertView
                h = view.tag as Holder
            }

            val ch = items[pos]
            h.tvName.text = ch.name
            if (ch.group.isNotEmpty()) {
                h.tvGroup.text = ch.group
                h.tvGroup.visibility = View.VISIBLE
            } else {
                h.tvGroup.visibility = View.GONE
            }
            h.tvLive.visibility = View.VISIBLE

            // Favorite button
            h.btnFav.setImageResource(if (isFav(ch)) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
            // Click listeners are set again on every bind so a recycled row never acts on the
            // channel it showed before.
            h.btnFav.setOnClickListener { onFavClick(ch) }

            ImageLoader.load(ch.logo, h.ivLogo)
            view.setOnClickListener { onClick(ch) }
            return view
        }
    }
}
