/*
 * Checks that CrashRecorder, once installed, writes an uncaught exception to logs/evtalor.log
 * under filesDir, with the thread name and the exception's first line.
 */
package com.evtalor.tv.util

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CrashRecorderTest {
    @Test
    fun anUncaughtCrashIsWrittenToTheLogFile() {
        val app = RuntimeEnvironment.getApplication()
        // EvtaLorApp installed the recorder; the crash goes to the process's default handler.
        CrashRecorder.install(app)
        val thread = Thread({}, "player-worker")
        // The default handler is called directly instead of throwing, so the test thread itself
        // does not die.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(thread, IllegalStateException("decoder gone"))
        val log = File(app.filesDir, "logs/evtalor.log").readText()
        // The entry has an F/CrashRecorder line naming the thread, then the exception's class and
        // message on the next line.
        assertTrue(log, log.contains("F/CrashRecorder: Uncaught on player-worker\njava.lang.IllegalStateException: decoder gone"))
    }
}
