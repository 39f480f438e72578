package com.evtalor.tv.util

import android.content.Context
import timber.log.Timber

/**
 * Timber tree that writes each log line to the rotated files of LogFileStore, in the same line
 * form as CrashRecorder.
 */
class PersistentLogTree(context: Context) : Timber.Tree() {
    init {
        LogFileStore.initialize(context.applicationContext)
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Log.VERBOSE (2) to Log.ASSERT (7).
        val level = "VDIWEA".getOrElse(priority - 2) { 'V' }
        LogFileStore.append("${System.currentTimeMillis()} $level/${tag ?: "EvtaLor"}: $message\n")
    }
}
