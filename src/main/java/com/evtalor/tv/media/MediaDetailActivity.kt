/*
 * Builds a MediaEntry from intent extras and fills the detail screen from several sources. The
 * filename parser, playback history and caches give an immediate first render. Thumbnail and
 * scrape requests then call back later and patch the same views, guarded by isDestroyed. The
 * posterShown flag orders these updates: once a poster is drawn, later thumbnails are ignored.
 * Button clicks go through the companion's static handlers into launchPlayer, and onResume
 * refreshes the resume state after playback returns.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evtalor.tv.R
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * Per-file information screen shown before playback: cleaned-up title, metadata chips, resume
 * position, and Play / Resume / Start-over actions. Shows the index record, cached video info
 * (via [ThumbnailStore]), scraped metadata (via [MediaScraper]) and local playback history.
 */
class MediaDetailActivity : AppCompatActivity() {
    /**
     * All three are created at the top of onCreate, before any bind method reads them.
     */
    private lateinit var thumbnails: ThumbnailStore
    private lateinit var history: PlaybackHistoryRepository
    private lateinit var scraper: MediaScraper
    /**
     * Stays empty when onCreate bails out, which is why onResume checks it before touching
     * history.
     */
    private var stableId = ""

    /**
     * True once a scraped poster is shown. Thumbnails can still trickle in afterwards but must
     * not replace the poster.
     */
    private var posterShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_detail)
        thumbnails = ThumbnailStore(this)
        history = PlaybackHistoryRepository(this)
        scraper = MediaScraper(this)

        val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        stableId = intent.getStringExtra(EXTRA_STABLE_ID).orEmpty()
        // A missing URI or id means there is nothing to bind, so the screen closes before any view
        // is filled.
        if (uri == null || stableId.isEmpty()) {
            finish()
            return
        }
        // Kind is always VIDEO here; size and modification time default to 0 when absent, which
        // later hides the size chip and the date line.
        val entry = MediaEntry(
            stableId = stableId,
            name = name,
            kind = MediaEntryKind.VIDEO,
            uri = uri,
            path = intent.getStringExtra(EXTRA_PATH).orEmpty(),
            sizeBytes = intent.getLongExtra(EXTRA_SIZE, 0L),
            modifiedAtEpochMs = intent.getLongExtra(EXTRA_MODIFIED, 0L)
        )

        // The first title comes from the filename alone, e.g. a parsed title X with year 2010
        // shows "X (2010)"; applyScrape may overwrite it later.
        val parsed = MediaTitleParser.parse(name)
        findViewById<TextView>(R.id.detail_title).text =
            parsed.year?.let { "${parsed.title} ($it)" } ?: parsed.title
        findViewById<TextView>(R.id.detail_filename).text = name
        bindChips(entry)
        bindResume()
        // Thumbnail is bound before scrape, so a cached poster applied by bindScrape ends up on
        // screen, and posterShown then turns any late thumbnail into a no-op.
        bindThumbnail(entry)
        bindFileInfo(entry)
        bindScrape(entry)

        val play = findViewById<Button>(R.id.detail_play)
        val restart = findViewById<Button>(R.id.detail_restart)
        val hasResumePoint = history.position(stableId) > 0L
        play.setText(if (hasResumePoint) R.string.media_detail_resume else R.string.media_detail_play)
        // Both buttons use the same listener type, told apart only by the integer argument.
        play.setOnClickListener(MediaDetailClickListener(this, entry, 0))
        restart.setOnClickListener(MediaDetailClickListener(this, entry, 1))
        // Start-over is hidden without a resume point, since it would then do the same as Play.
        restart.visibility = if (hasResumePoint) View.VISIBLE else View.GONE
        play.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Picks up playback progress made since the player was last closed.
        if (stableId.isNotEmpty()) {
            bindResume()
            val hasResumePoint = history.position(stableId) > 0L
            findViewById<Button>(R.id.detail_play).setText(
                if (hasResumePoint) R.string.media_detail_resume else R.string.media_detail_play
            )
            findViewById<Button>(R.id.detail_restart).visibility =
                if (hasResumePoint) View.VISIBLE else View.GONE
        }
    }

    /**
     * Clears the row first, so the repeated calls from thumbnail and scrape callbacks replace
     * chips rather than append them. Chips appear in a fixed order, and the source chip is always
     * present.
     */
    private fun bindChips(entry: MediaEntry, meta: ScrapedMeta? = null) {
        val row = findViewById<ViewGroup>(R.id.detail_chips)
        row.removeAllViews()
        val info = thumbnails.cachedInfo(entry.stableId)
        val values = buildList {
            MediaTitleParser.episodeLabel(entry.name)?.let { add(it) }
            meta?.rating?.takeIf { it > 0 }?.let { add(getString(R.string.media_detail_rating, it)) }
            // Milliseconds become whole seconds, e.g. 5_400_000 ms gives 5400 s and shows
            // "1:30:00".
            info?.durationMs?.takeIf { it > 0 }?.let { add(DateUtils.formatElapsedTime(it / 1000)) }
            info?.width?.takeIf { it > 0 }?.let { add("${it}×${info.height}") }
            entry.sizeBytes.takeIf { it > 0 }?.let { add(formatBytes(it)) }
            add(sourceLabel(entry.uri))
        }
        val inflater = LayoutInflater.from(this)
        for (value in values) {
            val chip = inflater.inflate(R.layout.view_detail_chip, row, false) as TextView
            chip.text = value
            row.addView(chip)
        }
    }

    /**
     * Both values must be positive, which also keeps the divisions below from dividing by zero.
     */
    private fun bindResume() {
        val row = findViewById<LinearLayout>(R.id.detail_resume_row)
        val position = history.position(stableId)
        val duration = history.duration(stableId)
        if (position <= 0L || duration <= 0L) {
            row.visibility = View.GONE
            return
        }
        row.visibility = View.VISIBLE
        // Multiplying before dividing keeps integer precision, e.g. 1_800_000 of 5_400_000 ms
        // shows "30:00" and 33 percent.
        findViewById<TextView>(R.id.detail_resume_text).text = getString(
            R.string.media_detail_resume_at,
            DateUtils.formatElapsedTime(position / 1000L),
            (position * 100 / duration).toInt()
        )
        // Progress is computed per mille, so the same example gives 333.
        findViewById<ProgressBar>(R.id.detail_resume_progress).progress =
            (position * 1000 / duration).toInt()
    }

    /**
     * The path line is always written; the date line is added only when a modification time above
     * 0 was passed.
     */
    private fun bindFileInfo(entry: MediaEntry) {
        val modified = entry.modifiedAtEpochMs.takeIf { it > 0 }?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
        }
        findViewById<TextView>(R.id.detail_fileinfo).text = buildString {
            append(entry.path)
            if (modified != null) {
                append("\n")
                append(getString(R.string.media_detail_modified, modified))
            }
        }
    }

    private fun bindThumbnail(entry: MediaEntry) {
        val image = findViewById<ImageView>(R.id.detail_thumb)
        val placeholder = findViewById<TextView>(R.id.detail_thumb_placeholder)
        val cached = thumbnails.cachedThumbnail(entry.stableId)
        if (cached != null) {
            showThumbnail(image, placeholder, entry, cached)
        } else {
            // The request may complete after the screen is gone, so the callback draws only while
            // the activity is not destroyed.
            thumbnails.request(entry) { file ->
                if (!isDestroyed) showThumbnail(image, placeholder, entry, file)
            }
        }
    }

    /**
     * Rebuilding chips with the cached scrape result keeps the rating chip, which a meta-less
     * rebuild would drop.
     */
    private fun showThumbnail(image: ImageView, placeholder: TextView, entry: MediaEntry, file: File) {
        if (posterShown) return
        image.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
        placeholder.visibility = View.GONE
        // Rebuild the chips, as duration and resolution may be known by now.
        bindChips(entry, scraper.cached(entry.stableId))
    }

    /**
     * Scraped metadata: title/year/overview/rating and a poster. The cached result shows
     * instantly; a first lookup or a missing poster is requested in the background and patches
     * the screen when it lands.
     */
    private fun bindScrape(entry: MediaEntry) {
        val cached = scraper.cached(entry.stableId)
        val cachedPoster = scraper.cachedPoster(entry.stableId)
        if (cached != null) applyScrape(entry, cached, cachedPoster)
        val needPoster = cached?.posterPath != null && cachedPoster == null
        // A lookup runs only if nothing is cached and none was tried before, or if the metadata
        // names a poster path whose file is not cached yet.
        if ((cached == null && !scraper.attempted(entry.stableId)) || needPoster) {
            scraper.request(entry.stableId, entry.name) { meta, poster ->
                if (!isDestroyed) applyScrape(entry, meta, poster)
            }
        }
    }

    private fun applyScrape(entry: MediaEntry, meta: ScrapedMeta?, poster: File?) {
        // A null result leaves the filename-derived title and the chips untouched.
        if (meta == null) return
        findViewById<TextView>(R.id.detail_title).text =
            meta.year?.let { "${meta.title} ($it)" } ?: meta.title
        // The scrape note is hidden only when a real overview replaces it.
        if (!meta.overview.isNullOrBlank()) {
            val overview = findViewById<TextView>(R.id.detail_overview)
            overview.text = meta.overview
            overview.visibility = View.VISIBLE
            findViewById<TextView>(R.id.detail_scrape_note).visibility = View.GONE
        }
        // The rating chip only exists once scraped data arrives, so rebuild the chip row now.
        bindChips(entry, meta)
        if (poster != null) {
            // Set before drawing, so any thumbnail callback arriving afterwards returns early in
            // showThumbnail.
            posterShown = true
            findViewById<ImageView>(R.id.detail_thumb)
                .setImageBitmap(BitmapFactory.decodeFile(poster.absolutePath))
            findViewById<TextView>(R.id.detail_thumb_placeholder).visibility = View.GONE
        }
    }

    /**
     * Uses binary units and the default locale's decimal separator, e.g. 1_610_612_736 bytes gives
     * "1.5 GB", while 500 bytes rounds to "0 KB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> String.format("%.1f GB", bytes.toDouble() / (1024L * 1024 * 1024))
        bytes >= 1024L * 1024 -> String.format("%.1f MB", bytes.toDouble() / (1024L * 1024))
        else -> String.format("%.0f KB", bytes.toDouble() / 1024L)
    }

    /**
     * Any other scheme, including content, file or none, falls back to the local label.
     */
    private fun sourceLabel(uri: Uri): String = when (uri.scheme) {
        "smb" -> "SMB"
        "nfs" -> "NFS"
        "webdav" -> "WebDAV"
        else -> getString(R.string.media_badge_local)
    }

    /** -1L = resume the saved position, 0L = start over. */
    private fun launchPlayer(entry: MediaEntry, startPositionMs: Long) {
        startActivity(
            Intent(this, MediaPlayerActivity::class.java)
                .putExtra("media_uri", entry.uri.toString())
                .putExtra("media_id", entry.stableId)
                .putExtra("media_title", entry.name)
                .putExtra("media_start_position", startPositionMs)
                .putExtra("media_path", entry.path)
        )
    }

    companion object {
        /**
         * The view argument is not read; each handler only forwards to launchPlayer on the given
         * activity.
         */
        @JvmStatic
        fun onPlayClick(activity: MediaDetailActivity, entry: MediaEntry, view: View) = activity.launchPlayer(entry, -1L)

        @JvmStatic
        fun onRestartClick(activity: MediaDetailActivity, entry: MediaEntry, view: View) = activity.launchPlayer(entry, 0L)

        /**
         * Only launch writes these keys and only onCreate reads them, so both must change
         * together.
         */
        private const val EXTRA_URI = "detail_uri"
        private const val EXTRA_STABLE_ID = "detail_stable_id"
        private const val EXTRA_NAME = "detail_name"
        private const val EXTRA_PATH = "detail_path"
        private const val EXTRA_SIZE = "detail_size"
        private const val EXTRA_MODIFIED = "detail_modified"

        /**
         * The URI travels as a string and is parsed back in onCreate; kind is not sent, because
         * onCreate always assumes VIDEO.
         */
        fun launch(context: Context, entry: MediaEntry) {
            context.startActivity(
                Intent(context, MediaDetailActivity::class.java)
                    .putExtra(EXTRA_URI, entry.uri.toString())
                    .putExtra(EXTRA_STABLE_ID, entry.stableId)
                    .putExtra(EXTRA_NAME, entry.name)
                    .putExtra(EXTRA_PATH, entry.path)
                    .putExtra(EXTRA_SIZE, entry.sizeBytes)
                    .putExtra(EXTRA_MODIFIED, entry.modifiedAtEpochMs)
            )
        }
    }
}
