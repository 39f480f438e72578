package com.evtalor.tv.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/** Video frame thumbnails, cached as JPEG files under the app's cache dir, keyed by stable id. */
class ThumbnailStore(context: Context) {
    private val context = context.applicationContext
    private val dir = File(context.cacheDir, "thumbnails")

    private fun fileFor(stableId: String) = File(dir, Integer.toHexString(stableId.hashCode()) + ".jpg")

    fun cachedThumbnail(stableId: String): File? = fileFor(stableId).takeIf { it.isFile }

    /** Duration and size read when the thumbnail was made, as "duration width height". */
    fun cachedInfo(stableId: String): VideoInfo? = runCatching {
        File(dir, Integer.toHexString(stableId.hashCode()) + ".info").readText().split(' ').let { VideoInfo(it[0].toLong(), it[1].toInt(), it[2].toInt()) }
    }.getOrNull()

    /** Calls back on the main thread with the thumbnail file once one exists or could be made. */
    fun request(entry: MediaEntry, callback: (File) -> Unit) {
        cachedThumbnail(entry.stableId)?.let { callback(it); return }
        worker.execute {
            val file = runCatching {
                val retriever = MediaMetadataRetriever()
                var smb: SmbReadHandle? = null
                try {
                    // setDataSource(context, uri) opens no smb: or nfs: URI: those are read through their positional readers.
                    val host = entry.uri.host.orEmpty()
                    val path = entry.uri.path.orEmpty().ifBlank { "/" }
                    when (entry.uri.scheme) {
                        "smb" -> {
                            val connections = SmbConnectionRepository(context)
                            val handle = SmbMediaClient().openFile(checkNotNull(connections.find(host)), connections.password(host), path).also { smb = it }
                            retriever.setDataSource(PositionalMediaDataSource(handle, handle.length))
                        }
                        "nfs" -> {
                            val connection = checkNotNull(NasConnectionRepository(context).find(host))
                            val nfs = NfsMediaClient()
                            retriever.setDataSource(PositionalMediaDataSource(nfs.positionalReaders(connection, path, 1).single(), nfs.openFile(connection, path).lengthEx()))
                        }
                        else -> retriever.setDataSource(context, entry.uri)
                    }
                    val frame = retriever.getFrameAtTime(10_000_000) ?: return@runCatching null
                    dir.mkdirs()
                    val info = listOf(MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).map { retriever.extractMetadata(it) ?: "0" }
                    File(dir, Integer.toHexString(entry.stableId.hashCode()) + ".info").writeText(info.joinToString(" "))
                    fileFor(entry.stableId).also { f -> f.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
                } finally { retriever.release(); smb?.close() }
            }.getOrNull()
            if (file != null) main.post { callback(file) }
        }
    }

    private companion object {
        val worker = Executors.newSingleThreadExecutor()
        val main = Handler(Looper.getMainLooper())
    }
}
