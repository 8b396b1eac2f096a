/*
 * Plays one channel at a time, chosen by an index into parallel lists of names, URLs, logos,
 * headers and Kodi properties. The lists come from the intent that start copied, or from the
 * activity's own intent when that copy is gone. play builds a Channel for the current index and
 * gives ExoPlayer a media source whose requests carry that channel's headers, with Widevine DRM
 * when the channel needs it. Previous and next change the index and play again, and the player
 * listener drives the buffering, error and play-button views. The aspect mode is saved in Prefs
 * and applied whenever the video size changes.
 */
package id.sumi.ztv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize

/**
 * Plays channel_index of the parallel lists that ChannelListActivity and TvMainActivity hand on
 * through [start], with each channel's HTTP headers and, where it needs one, its Widevine licence
 * URL.
 */
class PlayerActivity : Activity() {

    /**
     * All five lists are indexed by index and must be the same length.
     */
    private lateinit var names: List<String>
    private lateinit var urls: List<String>
    private lateinit var logos: List<String>
    /**
     * Each entry is a JSON object produced by Channel.mapToString and read back with
     * Channel.stringToMap.
     */
    private lateinit var headers: List<String>
    private lateinit var kodiProps: List<String>
    private var index = 0
    private var aspectMode = Prefs.ASPECT_FIT

    internal lateinit var player: ExoPlayer
    private lateinit var surface: SurfaceView
    private lateinit var tvTitle: TextView
    private lateinit var btnPlay: ImageButton
    private lateinit var btnFav: ImageButton
    private lateinit var layoutBuffering: LinearLayout
    private lateinit var layoutError: LinearLayout
    private lateinit var tvErrorMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        if (Prefs.getKeepScreenOn(this)) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The copy made by start holds every channel, while an activity restored in a new process
        // finds handed null and plays the single channel in its intent.
        val lists = handed ?: intent
        names     = lists.getStringArrayListExtra("channel_names") ?: emptyList()
        urls      = lists.getStringArrayListExtra("channel_urls") ?: emptyList()
        logos     = lists.getStringArrayListExtra("channel_logos") ?: emptyList()
        headers   = lists.getStringArrayListExtra("channel_headers") ?: emptyList()
        kodiProps = lists.getStringArrayListExtra("channel_kodiprops") ?: emptyList()
        // The index is only valid for the lists read just above it.
        index     = lists.getIntExtra("channel_index", 0)
        aspectMode = Prefs.getAspectMode(this)

        surface         = findViewById(R.id.surface_view)
        tvTitle         = findViewById(R.id.tv_title)
        btnPlay         = findViewById(R.id.btn_play)
        btnFav          = findViewById(R.id.btn_fav)
        layoutBuffering = findViewById(R.id.layout_buffering)
        layoutError     = findViewById(R.id.layout_player_error)
        tvErrorMsg      = findViewById(R.id.tv_player_error_msg)

        player = ExoPlayer.Builder(this).build()
        player.setVideoSurfaceView(surface)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                layoutBuffering.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                btnPlay.setImageResource(
                    if (playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            }
            override fun onPlayerError(error: PlaybackException) {
                layoutBuffering.visibility = View.GONE
                tvErrorMsg.text = error.message
                layoutError.visibility = View.VISIBLE
            }
            // Runs each time the video dimensions change, because the fit and zoom sizes depend on
            // them.
            override fun onVideoSizeChanged(videoSize: VideoSize) = applyAspect()
        })

        findViewById<ImageButton>(R.id.btn_prev).setOnClickListener { switchTo(index - 1) }
        findViewById<ImageButton>(R.id.btn_next).setOnClickListener { switchTo(index + 1) }
        btnPlay.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        findViewById<ImageButton>(R.id.btn_aspect).setOnClickListener {
            // Each tap moves the mode one step through fit, fill and zoom and back to fit, and any
            // other stored value restarts at fit.
            aspectMode = when (aspectMode) {
                Prefs.ASPECT_FIT  -> Prefs.ASPECT_FILL
                Prefs.ASPECT_FILL -> Prefs.ASPECT_ZOOM
                else              -> Prefs.ASPECT_FIT
            }
            Prefs.setAspectMode(this, aspectMode)
            applyAspect()
        }
        btnFav.setOnClickListener {
            // Favourites are keyed by stream URL, not by name.
            Prefs.toggleFavorite(this, urls[index])
            updateFav()
        }
        // Retry replays the current index from scratch.
        findViewById<Button>(R.id.btn_player_retry).setOnClickListener { play() }
        findViewById<Button>(R.id.btn_player_back).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        play()
    }

    /** Previous and next wrap at the ends of the list; the new channel is recorded as a recent. */
    private fun switchTo(i: Int) {
        // Adding the size before taking the remainder keeps a negative index in range: with 3
        // channels, previous from 0 gives (-1 + 3) % 3 = 2, and next from 2 gives 5 % 3 = 2's
        // successor 0.
        index = (i + urls.size) % urls.size
        Prefs.pushRecent(this, names[index], urls[index], logos[index])
        play()
    }

    private fun play() {
        // Group and tvg-id are not handed to the player, so they are left empty here.
        val ch = Channel(names[index], urls[index], logos[index], "", "",
            Channel.stringToMap(headers[index]), Channel.stringToMap(kodiProps[index]))
        // Hides any error from the previous attempt before the new one starts.
        layoutError.visibility = View.GONE
        tvTitle.text = ch.name
        updateFav()

        // Every HTTP request of the stream carries the channel's #EXTVLCOPT headers.
        val dataSource = DefaultHttpDataSource.Factory().setDefaultRequestProperties(ch.httpHeaders)
        val item = MediaItem.Builder().setUri(ch.url)
        // Only the licence URL from the licence key is used, and the key's other '|' fields are
        // ignored.
        if (ch.needsWidevine()) {
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                .setLicenseUri(ch.widevineLicenseUrl()).build())
        }
        // setMediaSource replaces whatever was playing, so switching channels needs no separate
        // stop.
        player.setMediaSource(DefaultMediaSourceFactory(dataSource).createMediaSource(item.build()))
        player.prepare()
        // Starts playback as soon as the source is ready, which also sets the play button to its
        // pause icon through the listener.
        player.playWhenReady = true
    }

    private fun updateFav() {
        btnFav.setImageResource(if (Prefs.isFavorite(this, urls[index]))
            android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off)
    }

    /**
     * Fit shows the whole picture with bars, fill stretches it to the screen, zoom fills the screen
     * keeping the ratio and cuts the edges. Until the video size is known the surface fills the
     * screen.
     */
    private fun applyAspect() {
        // The parent's size is taken as the screen, and it reads 0 before layout, which the check
        // below treats like an unknown video size.
        val screen = surface.parent as View
        val video = player.videoSize
        val lp = surface.layoutParams
        if (aspectMode == Prefs.ASPECT_FILL || video.width == 0 || screen.width == 0) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // Multiplying by the pixel ratio gives the displayed width when pixels are not square.
            val videoWidth = video.width * video.pixelWidthHeightRatio
            val scaleX = screen.width / videoWidth
            val scaleY = screen.height / video.height.toFloat()
            // For a 1920x1080 video on a 2000x1000 parent, scaleX is 1.0417 and scaleY is 0.9259,
            // so fit gives 1777x1000 and zoom gives 2000x1125.
            val scale = if (aspectMode == Prefs.ASPECT_ZOOM) maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
            lp.width = (videoWidth * scale).toInt()
            lp.height = (video.height * scale).toInt()
        }
        surface.layoutParams = lp
    }

    override fun onDestroy() {
        player.release()
        // The lists are dropped only when the activity is really finishing, so one that is
        // recreated, for example after rotation, still finds them.
        if (isFinishing) handed = null
        super.onDestroy()
    }

    companion object {
        /**
         * channel_groups is trimmed with the others even though onCreate does not read it.
         */
        private val LISTS = arrayOf("channel_names", "channel_urls", "channel_logos", "channel_groups",
            "channel_headers", "channel_kodiprops")
        /** The intent with the full lists of the player last started, kept in this process. */
        private var handed: Intent? = null

        /**
         * Starts the player with the six lists kept in this process, since thousands of channels
         * pass the binder's transaction limit. The intent itself carries only the chosen channel,
         * which is what a player restored in a new process plays.
         */
        fun start(from: Activity, i: Intent) {
            // The copy is taken before the lists in i are cut down, so it still holds every
            // channel.
            handed = Intent(i)
            val idx = i.getIntExtra("channel_index", 0)
            // Every one of the six lists must be present in i and must contain idx, or this line
            // throws.
            for (k in LISTS) i.putStringArrayListExtra(k, arrayListOf(i.getStringArrayListExtra(k)!![idx]))
            // After trimming, the chosen channel is the only entry, so its index becomes 0.
            from.startActivity(i.putExtra("channel_index", 0))
        }
    }
}
