package com.evtalor.tv.host

import android.Manifest
import android.app.Activity
import android.app.Instrumentation
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.android.internal.content.FileSystemProvider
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowChoreographer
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
 * keys, `hold <key>`, `text <chars>`, `screen`, `action <notification action>` and `wait <seconds>`
 * from stdin until it ends.
 * Not a test: surefire skips it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-xhdpi-notouch", shadows = [TvHost.Binding::class, TvHost.Documents::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
open class TvHost {
    protected val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var startId = 0
    /** `wait <seconds>`: no input is read before this System.nanoTime(). */
    private var holdUntil = 0L
    /** The window that has window focus. */
    private var focused: View? = null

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
        // A frame comes when the looper's clock, kept at real time below, reaches the next vsync; unpaused, each frame
        // asked for would push the clock on by a frame's time, and an animating view would run it far ahead.
        ShadowChoreographer.setPaused(true)
        // The device's key store, its folder picker's documents provider, and the user allowed installs.
        FakeAndroidKeyStore.install()
        Robolectric.buildContentProvider(Storage::class.java).create(ProviderInfo().apply {
            authority = Storage.AUTHORITY; exported = true; grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = readPermission
        })
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.let { app.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        var real = System.nanoTime()
        while (true) {
            launchStarted()
            focusTopWindow()
            val line = if (System.nanoTime() < holdUntil) null else lines.poll()
            if (line === EOF) return
            if (line != null) handle(line.trim())
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - real))
            real = now
            drawChanged()
        }
    }

    /**
     * As the TV's display does each frame: the foreground windows whose views changed are drawn. Drawing runs what it
     * drives, such as a ScrollView's scroll to the focused field, which else never ends and keeps taking D-pad keys.
     */
    private fun drawChanged() {
        val activity = activities.lastOrNull()?.get() ?: return
        for (window in windows(activity)) if (window.isDirty && window.width > 0 && window.height > 0) {
            val frame = Picture()
            window.draw(frame.beginRecording(window.width, window.height))
            frame.endRecording()
        }
    }

    /** What Android does for startActivity / startService: create the component and run it. */
    private fun launchStarted() {
        val top = activities.lastOrNull()
        if (top != null && top.get().isFinishing) {
            activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities.lastOrNull()?.restart()?.resume()
            return
        }
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedService?.let { intent ->
            val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return@let println("no service for $intent")
            service(info.name, intent).withIntent(intent).startCommand(0, ++startId)
        }
        val intent = shadowApp.nextStartedActivity ?: return
        if (intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) return pickFolder(top!!.get(), intent)
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return println("no activity for $intent")
        // singleTask / singleTop / CLEAR_TOP: the running instance gets the intent, those above it go.
        val running = activities.indexOfLast { it.get().javaClass.name == info.name }
        if (running >= 0 && (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE ||
                intent.flags and (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            val stopped = running < activities.size - 1
            while (activities.size > running + 1) activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities[running].newIntent(intent).also { if (stopped) it.restart().resume() }
            return
        }
        top?.pause()?.stop()
        activities.add(Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup())
    }

    /** The system's folder picker: the user picks the storage folder, the app gets its tree and may read it. */
    private fun pickFolder(activity: Activity, intent: Intent) {
        val tree = DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, Storage.ROOT)
        app.grantUriPermission(app.packageName, tree, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(tree)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
    }

    /**
     * The activity's window and those over it (its dialogs and popup windows), lowest first, as the window manager stacks
     * them: a dialog over its activity, also one added before the activity's own window was (at resume), and a popup
     * over either (its token is the window's it was opened from, added before it).
     */
    private fun windows(activity: Activity): List<View> {
        val decor = activity.window.decorView
        val tokens = hashSetOf(activity.activityToken)
        val mine = WindowManagerGlobal.getInstance().windowViews.filter { window ->
            (window === decor || (window.layoutParams as WindowManager.LayoutParams).token in tokens)
                .also { if (it) window.windowToken?.let(tokens::add) }
        }
        return mine.filter { it.visibility == View.VISIBLE }.sortedBy { it !== decor }
    }

    /** The window keys go to: the top one that takes focus. */
    private fun focusWindow(activity: Activity) =
        windows(activity).lastOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    /** As the TV's window manager does: the top window that takes focus gets window focus, the one before loses it. */
    private fun focusTopWindow() {
        val top = activities.lastOrNull()?.let { focusWindow(it.get()) }
        // A window is attached at its first frame: it gets focus from then on.
        if (top === focused || top != null && top.viewRootImpl == null) return
        focused?.viewRootImpl?.windowFocusChanged(false)
        top?.viewRootImpl?.windowFocusChanged(true)
        focused = top
        shadowOf(Looper.getMainLooper()).idle()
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
                val hold = line.startsWith("hold ")
                val code = keyCode(line.removePrefix("hold ")) ?: return println("unknown key: $line")
                val root = focusWindow(activity) ?: return
                key(activity, KeyEvent(KeyEvent.ACTION_DOWN, code), root)
                // Held: the key stays down past the long-press timeout.
                if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L))
                key(activity, KeyEvent(KeyEvent.ACTION_UP, code), root)
            }
        }
    }

    /** Into the focused window the way the input system delivers it, so that focus moves on D-pad keys. */
    private fun key(activity: Activity, event: KeyEvent, root: View? = focusWindow(activity)) {
        val now = SystemClock.uptimeMillis()
        root?.viewRootImpl?.dispatchInputEvent(KeyEvent.changeTimeRepeat(event, now, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun screen(activity: Activity?) {
        println("activity: ${activity?.javaClass?.name}")
        val decor = activity?.window?.decorView ?: return
        dump(decor, 1)
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        for (window in windows(activity).drop(1)) {
            val params = window.layoutParams as WindowManager.LayoutParams
            // A popup window where it was placed, a dialog centred.
            val popup = params.type in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW
            println(if (popup) "popup:" else "dialog:")
            dump(window, 1)
            canvas.save()
            if (popup) canvas.translate(params.x.toFloat(), params.y.toFloat())
            else canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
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

    /**
     * The device's documents provider behind the folder picker, over the folder `target/tv-storage`
     * of this machine (made if missing): document ids are `storage` and `storage/<path>` under it.
     */
    class Storage : FileSystemProvider() {
        private val folder = File("target/tv-storage").apply { mkdirs() }.canonicalFile

        override fun onCreate(): Boolean {
            onCreate(arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE))
            return true
        }

        override fun getFileForDocId(docId: String, visible: Boolean) = File(folder, docId.removePrefix(ROOT))
        override fun getDocIdForFile(file: File) = ROOT + file.canonicalPath.removePrefix(folder.path)
        override fun buildNotificationUri(docId: String) = DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId)
        override fun queryRoots(projection: Array<String>?) = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        // The device's provider reads through its media store, which this host has not: the file is opened as it is.
        override fun openDocument(docId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
            ParcelFileDescriptor.open(getFileForDocId(docId, false), ParcelFileDescriptor.parseMode(mode))

        companion object {
            const val AUTHORITY = "com.android.externalstorage.documents"
            const val ROOT = "storage"
        }
    }

    /** Android's resolver asks a documents provider in the Bundle form; Robolectric's asks in the older one, passed on here. */
    @Implements(DocumentsProvider::class)
    class Documents {
        @field:RealObject private lateinit var provider: DocumentsProvider

        @Implementation
        fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
            provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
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
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER,
        )

        /** UP DOWN LEFT RIGHT OK, or the KeyEvent name of any other key: BACK, HOME, MENU, DEL, ENTER, 0-9, CHANNEL_UP... */
        private fun keyCode(name: String) = KEYS[name.uppercase()]
            ?: runCatching { KeyEvent::class.java.getField("KEYCODE_" + name.uppercase()).getInt(null) }.getOrNull()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Class.forName(TvHost::class.java.packageName + "." + (args.firstOrNull() ?: "TvHost")))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
