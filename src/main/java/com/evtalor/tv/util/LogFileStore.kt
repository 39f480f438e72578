/*
 * Keeps log lines in capped files under filesDir/logs: an active file plus up to two numbered
 * archives. Call initialize first; until then append, clear and snapshot do nothing or return
 * empty. Before a write would push the active file past 512 KiB, append rotates the files, and the
 * oldest archive is dropped.
 */
package com.evtalor.tv.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Bounded on-device log files (rotated). Writes are best-effort and must not throw into uncaught-exception paths.
 */
object LogFileStore {

    private const val MAX_FILE_BYTES = 512L * 1024L
    private const val ARCHIVE_COUNT = 2
    private const val ACTIVE_NAME = "evtalor.log"

    @Volatile
    private var logDir: File? = null

    fun initialize(context: Context) {
        if (logDir != null) return
        synchronized(this) {
            if (logDir != null) return
            val dir = File(context.filesDir, "logs")
            dir.mkdirs()
            logDir = dir
        }
    }

    /**
     * Appends one line (include trailing newline). Never throws.
     */
    @Synchronized
    fun append(line: String) {
        val dir = logDir ?: return
        // runCatching swallows IO failures, so a crash handler that calls append is never
        // interrupted.
        runCatching {
            val active = File(dir, ACTIVE_NAME)
            // Example: a 524,200-byte file plus a 100-byte line gives 524,300 > 524,288, so the
            // files rotate before the write.
            if (active.length() + line.toByteArray(Charsets.UTF_8).size > MAX_FILE_BYTES) {
                rotate(dir, active)
            }
            FileOutputStream(active, true).use { fos ->
                fos.write(line.toByteArray(Charsets.UTF_8))
            }
        }
    }

    @Synchronized
    fun clear() {
        val dir = logDir ?: return
        // Deletes evtalor.log, evtalor.log.1 and evtalor.log.2. A missing file just fails to
        // delete.
        repeat(ARCHIVE_COUNT + 1) { i ->
            val name = if (i == 0) ACTIVE_NAME else "$ACTIVE_NAME.$i"
            File(dir, name).delete()
        }
    }

    /**
     * Oldest → newest: rotated archives then active file.
     */
    @Synchronized
    @Throws(IOException::class)
    fun snapshot(): List<Pair<String, ByteArray>> {
        val dir = logDir ?: return emptyList()
        val names = buildList {
            // Yields evtalor.log.2, evtalor.log.1, then evtalor.log. Missing files are
            // dropped.
            for (i in ARCHIVE_COUNT downTo 1) add("$ACTIVE_NAME.$i")
            add(ACTIVE_NAME)
        }
        return names
            .map { name -> Pair(name, File(dir, name)) }
            .filter { it.second.isFile }
            .map { (name, file) -> Pair(name, file.readBytes()) }
    }

    /**
     * Shifts from the top down so no rename lands on a file that has not moved yet: .2 is deleted,
     * .1 becomes .2, then active becomes .1.
     */
    private fun rotate(dir: File, active: File) {
        File(dir, "$ACTIVE_NAME.$ARCHIVE_COUNT").delete()
        for (i in ARCHIVE_COUNT - 1 downTo 1) {
            val from = File(dir, "$ACTIVE_NAME.$i")
            val to = File(dir, "$ACTIVE_NAME.${i + 1}")
            if (from.exists()) from.renameTo(to)
        }
        if (active.exists()) {
            active.renameTo(File(dir, "$ACTIVE_NAME.1"))
        }
    }
}
