package com.evtalor.tv.host

import android.app.Activity
import android.app.Instrumentation
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The start (`./run`): Robolectric as the TV. Boots the app from its manifest, launches the
 * activities and services it starts, runs the main looper in real time and takes remote-control
 * keys, `text <chars>`, `screen`, `action <notification action>` and `wait <seconds>` from stdin
 * until it ends.
 * Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch", shadows = [TvHost.Binding::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
open class TvHost {
    protected val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var startId = 0
    /** `wait <seconds>`: no input is read before this System.nanoTime(). */
    private var holdUntil = 0L

    @Test
    open fun run() {
        // The TV's media player plays whatever it is given; here each source lasts a minute and is 1280x720.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player ->
            ReflectionHelpers.setField(player, "videoWidth", 1280)
            ReflectionHelpers.setField(player, "videoHeight", 720)
        }
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put(EOF) }
        // A TV has no touch screen: its windows start out of touch mode, with focus shown.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        var real = System.nanoTime()
        while (true) {
            launchStarted()
            val line = if (System.nanoTime() < holdUntil) null else lines.poll()
            if (line === EOF) return
            if (line != null) handle(line.trim())
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - real))
            real = now
        }
    }

    /** What Android does for startActivity / startService: create the component and run it. */
    private fun launchStarted() {
        val top = activities.lastOrNull()
        if (top != null && top.get().isFinishing) {
            activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
            return
        }
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return@let println("no service for $intent")
            service(info.name, intent).withIntent(intent).startCommand(0, ++startId)
        }
        val intent = shadowApp.nextStartedActivity ?: return
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return println("no activity for $intent")
        // singleTask / singleTop / CLEAR_TOP: the running instance gets the intent, those above it go.
        val running = activities.indexOfLast { it.get().javaClass.name == info.name }
        if (running >= 0 && (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE ||
                intent.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            val stopped = running < activities.size - 1
            while (activities.size > running + 1) activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities[running].newIntent(intent).also { if (stopped) it.restart().resume().windowFocusChanged(true) }
            return
        }
        top?.pause()?.stop()
        activities.add(Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().windowFocusChanged(true))
    }

    private fun handle(line: String) {
        val activity = activities.lastOrNull()?.get()
        when {
            line.isEmpty() -> {}
            line == "screen" -> screen(activity)
            line.startsWith("wait ") -> holdUntil = System.nanoTime() + (line.substring(5).toDouble() * 1e9).toLong()
            line.startsWith("action ") -> notificationAction(line.substring(7))
            activity == null -> println("no foreground activity")
            line.startsWith("text ") ->
                KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(line.substring(5).toCharArray())?.forEach { key(activity, it) }
            else -> {
                val code = KEYS[line.uppercase()] ?: return println("unknown key: $line")
                key(activity, KeyEvent(KeyEvent.ACTION_DOWN, code))
                key(activity, KeyEvent(KeyEvent.ACTION_UP, code))
            }
        }
    }

    /** Into the window the way the input system delivers it, so that focus moves on D-pad keys. */
    private fun key(activity: Activity, event: KeyEvent) {
        val now = SystemClock.uptimeMillis()
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        // A dialog's window takes the focus when it shows, as on Android; without it its keys are dropped.
        if (!root.hasWindowFocus()) { root.viewRootImpl.windowFocusChanged(true); shadowOf(Looper.getMainLooper()).idle() }
        root.viewRootImpl.dispatchInputEvent(KeyEvent.changeTimeRepeat(event, now, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen(activity: Activity?) {
        println("activity: ${activity?.javaClass?.name}")
        val decor = activity?.window?.decorView ?: return
        dump(decor, 1)
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("dialog: ${dialog.javaClass.name}")
            val dv = dialog.window!!.decorView
            dump(dv, 1)
            canvas.translate((decor.width - dv.width) / 2f, (decor.height - dv.height) / 2f)
            dv.draw(canvas)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        for (n in notifications()) {
            val extras = n.extras
            println("notification: ${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")} " +
                "actions: ${n.actions.orEmpty().joinToString { it.title }}")
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: target/screen.png")
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The user picks an action of the app's notification: its PendingIntent is sent. */
    private fun notificationAction(title: String) {
        val action = notifications().flatMap { it.actions.orEmpty().toList() }.lastOrNull { it.title.toString() == title }
            ?: return println("no notification action: $title")
        action.actionIntent.send()
    }

    /**
     * What Android does for bindService: the service (created if none runs) gets onBind, and the
     * connection gets its binder on the main thread.
     */
    @Implements(Instrumentation::class)
    class Binding : ShadowInstrumentation() {
        override fun bindService(intent: Intent, conn: ServiceConnection, flags: Int) = bindService(intent, flags, null, conn)

        override fun bindService(intent: Intent, flags: Int, executor: Executor?, conn: ServiceConnection): Boolean {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return false
            val binder = service(info.name, intent).get().onBind(intent)
            Handler(Looper.getMainLooper()).post { conn.onServiceConnected(ComponentName(info.packageName, info.name), binder) }
            return true
        }
    }

    private fun dump(view: View, depth: Int) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val state = (if (view.isFocused) " [focused]" else "") + (if (view.isSelected) " [selected]" else "")
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text + state)
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    companion object {
        private val services = HashMap<String, ServiceController<out Service>>()

        /** The running service of that class, created for the intent if none runs. */
        private fun service(name: String, intent: Intent) =
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }

        private const val EOF = "\u0000EOF"
        private val KEYS = mapOf(
            "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER, "BACK" to KeyEvent.KEYCODE_BACK,
            "HOME" to KeyEvent.KEYCODE_HOME, "MENU" to KeyEvent.KEYCODE_MENU,
        ) + (0..9).associate { "$it" to KeyEvent.KEYCODE_0 + it }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Class.forName(TvHost::class.java.packageName + "." + (args.firstOrNull() ?: "TvHost")))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
