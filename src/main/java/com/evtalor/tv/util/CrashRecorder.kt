package com.evtalor.tv.util

import android.content.Context
import android.os.Process
import android.util.Log

/**
 * Appends a timber-like line for uncaught JVM crashes so the log files show why the process died.
 * Chains to any existing default handler, so both fire.
 */
object CrashRecorder {

    @Volatile
    private var installed = false

    /** Idempotent; double-checked locking so concurrent calls cannot double-wrap the Thread handler. */
    fun install(context: Context) {
        if (installed) return
        synchronized(this) {
            if (installed) return
            LogFileStore.initialize(context.applicationContext)
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // The crash line is written before chaining, so it reaches disk even if the earlier
            // handler ends the process.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                val stack = Log.getStackTraceString(throwable)
                LogFileStore.append("${System.currentTimeMillis()} F/CrashRecorder: Uncaught on ${thread.name}\n$stack\n")
                if (previous != null) {
                    previous.uncaughtException(thread, throwable)
                } else {
                    // With no earlier handler nothing else would end the process, so it is killed
                    // here.
                    Process.killProcess(Process.myPid())
                }
            }
            // Set last, so the volatile early check only skips the lock once the handler is in
            // place.
            installed = true
        }
    }
}
