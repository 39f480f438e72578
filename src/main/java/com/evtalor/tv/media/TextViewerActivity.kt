/*
 * Shows a text file from a content URI, an SMB share or an NFS share in a scrollable view. The
 * companion launch method packs the entry's URI, name, path and size into intent extras. onCreate
 * binds the views, reads those extras and runs load on the IO dispatcher. load reads at most
 * MAX_TEXT_BYTES, decodes them with TextEncodingDetector and then replaces the spinner with the
 * text or a failure message. onKeyDown turns DPAD presses into page-sized scrolls of the same
 * ScrollView that onCreate focuses.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evtalor.tv.R
import java.io.EOFException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TextViewerActivity : AppCompatActivity() {
    /**
     * NFS client kept for the activity's lifetime; only the nfs branch of load uses it.
     */
    private val nfs = NfsMediaClient()
    private lateinit var scroll: ScrollView
    private lateinit var content: TextView
    private lateinit var titleView: TextView
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_viewer)
        scroll = findViewById(R.id.text_viewer_scroll)
        content = findViewById(R.id.text_viewer_content)
        titleView = findViewById(R.id.text_viewer_title)
        loading = findViewById(R.id.text_viewer_loading)

        // A missing URI extra ends the activity at once; name and path default to empty strings,
        // and size defaults to 0, which load treats as unknown.
        val uri = intent.getStringExtra(EXTRA_URI)?.let(Uri::parse)
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val entryPath = intent.getStringExtra(EXTRA_PATH).orEmpty()
        val entrySize = intent.getLongExtra(EXTRA_SIZE, 0L)
        if (uri == null) {
            finish()
            return
        }
        titleView.text = name

        // Focus the scroll container so DPAD keys scroll the text.
        scroll.requestFocus()

        // lifecycleScope cancels the load when the activity is destroyed; the view updates after
        // withContext run back on the main thread.
        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                // Any exception from load, such as a missing connection, an early EOF or an I/O
                // error, becomes null, and the failure string is shown instead.
                runCatching { load(uri, entryPath, entrySize) }.getOrNull()
            }
            loading.visibility = View.GONE
            content.text = text ?: getString(R.string.media_text_load_failed)
        }
    }

    /**
     * Read the whole file (bounded by [MAX_TEXT_BYTES]) and decode it with
     * [TextEncodingDetector].
     */
    private fun load(uri: Uri, entryPath: String, sizeBytes: Long): String {
        // True only when the entry reports a size from 1 byte to 4 MiB; a size of 0 or 10 MiB
        // gives false, so the read is capped and may get the truncation note.
        val limited = sizeBytes in 1..MAX_TEXT_BYTES
        val bytes = when (uri.scheme) {
            "smb" -> {
                val repository = SmbConnectionRepository(this)
                // The URI host is the key used to look up the saved connection.
                val connection = repository.find(uri.host.orEmpty())
                    ?: error("SMB connection missing")
                val handle = SmbMediaClient().openFile(
                    connection,
                    repository.password(connection.id),
                    uri.path.orEmpty(),
                )
                handle.use {
                    // Uses the handle's own length rather than the entry size; a 10 MiB file gives
                    // total = 4194304.
                    val total = minOf(it.length, MAX_TEXT_BYTES).toInt()
                    val array = ByteArray(total)
                    var offset = 0
                    while (offset < total) {
                        // The file position equals the buffer offset because reading starts at 0;
                        // a read of 0 or less before total is reached throws.
                        val read = it.read(offset.toLong(), array, offset, total - offset)
                        if (read <= 0) throw EOFException("SMB text file ended early")
                        offset += read
                    }
                    array
                }
            }
            "nfs" -> {
                val connection = NasConnectionRepository(this).find(uri.host.orEmpty())
                    ?: error("connection missing")
                // Reads exactly the reported size when it is known to fit, otherwise a 4 MiB
                // window.
                val remaining = if (limited) sizeBytes else MAX_TEXT_BYTES
                val reader = NfsPrefetchReader(
                    nfs.positionalReaders(connection, entryPath, 2),
                    0L,
                    remaining,
                )
                try {
                    val buffer = ByteArray(remaining.toInt())
                    var offset = 0
                    while (offset < buffer.size) {
                        val read = reader.read(buffer, offset, buffer.size - offset)
                        // End of stream stops the loop early; copyOf then trims the buffer to the
                        // bytes actually read.
                        if (read < 0) break
                        offset += read
                    }
                    buffer.copyOf(offset)
                } finally {
                    // Closed in finally so the reader is released even when a read throws.
                    reader.close()
                }
            }
            else -> {
                // Other schemes go through ContentResolver; the !! throws on a null stream, and
                // runCatching turns that into the failure message.
                contentResolver.openInputStream(uri)!!.use { stream ->
                    val buffer = ByteArray(MAX_TEXT_BYTES.toInt())
                    var offset = 0
                    while (offset < buffer.size) {
                        val read = stream.read(buffer, offset, buffer.size - offset)
                        if (read < 0) break
                        offset += read
                    }
                    buffer.copyOf(offset)
                }
            }
        }
        val decoded = TextEncodingDetector.decode(bytes)
        // The note is added only when the size was not known to fit and the read filled the cap,
        // e.g. an unknown-size file that yields 4194304 bytes.
        return if (!limited && bytes.size >= MAX_TEXT_BYTES) {
            decoded + "\n\n" + getString(R.string.media_text_truncated)
        } else {
            decoded
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
            // Pages by 80% of the visible height, e.g. 800 px for a 1000 px view, so a fifth of
            // the previous page stays on screen.
            scroll.smoothScrollBy(0, scroll.height * 4 / 5)
            true
        }
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
            scroll.smoothScrollBy(0, -scroll.height * 4 / 5)
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EXTRA_URI = "text_uri"
        private const val EXTRA_NAME = "text_name"
        private const val EXTRA_PATH = "text_path"
        private const val EXTRA_SIZE = "text_size"
        /**
         * 4 MiB, which is 4194304 bytes, small enough for the toInt() buffer sizes.
         */
        private const val MAX_TEXT_BYTES = 4L * 1024 * 1024

        /**
         * Extra keys are private, so this is the way to build the intent load expects.
         */
        fun launch(context: Context, entry: MediaEntry) {
            context.startActivity(
                Intent(context, TextViewerActivity::class.java)
                    .putExtra(EXTRA_URI, entry.uri.toString())
                    .putExtra(EXTRA_NAME, entry.name)
                    .putExtra(EXTRA_PATH, entry.path)
                    .putExtra(EXTRA_SIZE, entry.sizeBytes),
            )
        }
    }
}
