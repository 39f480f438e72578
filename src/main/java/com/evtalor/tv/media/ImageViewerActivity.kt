package com.evtalor.tv.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evtalor.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen still-image viewer.
 *
 * The whole file is read from local storage, SMB or NFS, decoded off the main thread and shown as a
 * bitmap. Left/Right arrows step through the other pictures passed in.
 */
class ImageViewerActivity : AppCompatActivity() {
    private val nfs = NfsMediaClient()
    private lateinit var connections: NasConnectionRepository
    private lateinit var image: ImageView
    private lateinit var caption: TextView

    private lateinit var uris: Array<String>
    private lateinit var names: Array<String>
    private lateinit var paths: Array<String>
    private lateinit var sizes: LongArray
    private var index = 0

    /** Bumped on every picture switch — a still-running decode for the old picture must not paint over the new one. */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        image = findViewById(R.id.image_viewer_content)
        caption = findViewById(R.id.image_viewer_caption)
        connections = NasConnectionRepository(this)

        // The four arrays are parallel and indexed by the same position. launch fills them all
        // from one list.
        uris = intent.getStringArrayExtra(EXTRA_URIS) ?: arrayOf()
        names = intent.getStringArrayExtra(EXTRA_NAMES) ?: arrayOf()
        paths = intent.getStringArrayExtra(EXTRA_PATHS) ?: arrayOf()
        sizes = intent.getLongArrayExtra(EXTRA_SIZES) ?: LongArray(0)
        if (uris.isEmpty()) {
            finish()
            return
        }
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceAtMost(uris.lastIndex)
        show(index)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> if (index > 0) {
                index--
                show(index)
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (index < uris.lastIndex) {
                index++
                show(index)
            }
            else -> return super.onKeyDown(keyCode, event)
        }
        // Left and Right are consumed even at the first or last picture, so they never fall
        // through to default handling.
        return true
    }

    private fun show(position: Int) {
        // Taken before the coroutine starts, so each load compares against the counter as it was
        // at its own switch.
        val generation = ++loadGeneration
        caption.text = getString(R.string.media_image_caption, names[position], position + 1, uris.size)
        caption.visibility = View.VISIBLE
        lifecycleScope.launch {
            // runCatching also swallows errors thrown while reading or decoding, out-of-memory
            // included, so every failure ends in the caption message instead of a crash.
            val bitmap = withContext(Dispatchers.IO) { runCatching { decode(position) }.getOrNull() }
            // Left or Right pressed during the decode makes this result stale; dropping it keeps
            // the newer picture on screen.
            if (generation != loadGeneration || isDestroyed) return@launch // user already moved on
            if (bitmap == null) {
                caption.text = getString(R.string.media_image_load_failed, names[position])
            } else {
                image.setImageBitmap(bitmap)
            }
        }
    }

    /** Downsamples by powers of two until neither side exceeds 4320 pixels, so a large photo does not
     *  inflate the heap just to be scaled down again on screen. */
    @Suppress("ReturnCount")
    private fun decode(position: Int): Bitmap? {
        val bytes = readAll(position) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val maxSide = 4320
        var sample = 1
        // Example: 12000x9000 needs sample 4 (6000 is still over 4320; 3000x2250 fits). If the
        // bounds pass cannot read the header, outWidth and outHeight are -1, the loop never runs,
        // and the second decode returns null.
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /** Reads the complete file through whichever client exposed it; null when it cannot be read whole. */
    private fun readAll(position: Int): ByteArray? {
        val uri = Uri.parse(uris[position])
        return when (uri.scheme) {
            "file", "content" -> contentResolver.openInputStream(uri)?.use { it.readBytes() }
            "smb" -> {
                val repository = SmbConnectionRepository(this)
                val connection = repository.find(uri.host.orEmpty()) ?: return null
                SmbMediaClient().openFile(connection, repository.password(connection.id), uri.path.orEmpty()).use { file ->
                    val size = file.length
                    // The checks cap the size at 64 MiB, so toInt below cannot overflow. An empty
                    // file is rejected too.
                    if (size <= 0 || size > MAX_IMAGE_BYTES) return null
                    val buffer = ByteArray(size.toInt())
                    var offset = 0
                    while (offset < buffer.size) {
                        // The file is read at the same offset that is being filled.
                        val read = file.read(offset.toLong(), buffer, offset, buffer.size - offset)
                        // A zero or negative count before the buffer is full means the file ended
                        // early, so the whole picture is rejected.
                        if (read <= 0) return null
                        offset += read
                    }
                    buffer
                }
            }
            "nfs" -> {
                val connection = connections.find(uri.host.orEmpty()) ?: return null
                // Here the size comes from the list entry, not from the server.
                val size = sizes[position]
                if (size <= 0 || size > MAX_IMAGE_BYTES) return null
                val stream = NfsPrefetchReader(nfs.positionalReaders(connection, paths[position], 2), 0, size)
                try {
                    // Fill length, not read count: reads may come back short.
                    val buffer = ByteArray(size.toInt())
                    var offset = 0
                    while (offset < buffer.size) {
                        val read = stream.read(buffer, offset, buffer.size - offset)
                        // Stopping at end of stream leaves offset short, which the check after the
                        // loop turns into null.
                        if (read < 0) break
                        offset += read
                    }
                    // A file shorter than its listed size is never passed on to decoding as a
                    // partial image.
                    if (offset != buffer.size) null else buffer
                } finally {
                    // This runs on success, early end and exceptions alike. An exception still
                    // propagates and becomes null in show.
                    stream.close()
                }
            }
            else -> null
        }
    }

    companion object {
        private const val EXTRA_URIS = "image_uris"
        private const val EXTRA_NAMES = "image_names"
        private const val EXTRA_PATHS = "image_paths"
        private const val EXTRA_SIZES = "image_sizes"
        private const val EXTRA_INDEX = "image_index"

        /** Sane bound on a filesystem-reported size before we allocate a buffer for it. */
        private const val MAX_IMAGE_BYTES = 64L * 1024 * 1024

        /** Open the image viewer for [images]; [index] is the picked picture, arrows walk the whole list. */
        fun launch(context: Context, images: List<MediaEntry>, index: Int) {
            context.startActivity(
                Intent(context, ImageViewerActivity::class.java)
                    .putExtra(EXTRA_URIS, images.map { it.uri.toString() }.toTypedArray())
                    .putExtra(EXTRA_NAMES, images.map { it.name }.toTypedArray())
                    .putExtra(EXTRA_PATHS, images.map { it.path }.toTypedArray())
                    .putExtra(EXTRA_SIZES, images.map { it.sizeBytes }.toLongArray())
                    .putExtra(EXTRA_INDEX, index),
            )
        }
    }
}
