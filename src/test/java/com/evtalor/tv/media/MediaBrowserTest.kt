package com.evtalor.tv.media

import android.content.ComponentName
import android.content.DialogInterface
import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.datasource.DataSpec
import androidx.recyclerview.widget.RecyclerView
import com.evtalor.tv.AppResources
import com.evtalor.tv.MainActivity
import com.evtalor.tv.R
import com.evtalor.tv.host.FakeAndroidKeyStore
import com.evtalor.tv.licensing.LicenseRepository
import com.evtalor.tv.licensing.LicenseResult
import com.evtalor.tv.service.EvtaLorService
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This holds the test's server process, if one was started. stopServer kills its descendants,
     * destroys it and waits for it.
     */
    private var server: Process? = null
    /**
     * This holds the temporary folder holding the served files, configs, logs and state. It is
     * deleted after each test.
     */
    private var serverRoot: File? = null

    @Before
    fun keyStore() = FakeAndroidKeyStore.install()

    /**
     * Descendants are killed first, because the NFS command runs rpcbind and ganesha.nfsd under
     * unshare and sh rather than as the started process itself. waitFor makes sure the server has
     * ended before its folder is removed.
     */
    @After
    fun stopServer() { server?.run { descendants().forEach { it.destroyForcibly() }; destroy(); waitFor() }; serverRoot?.deleteRecursively() }

    /** The media page; the library is licensed (not for WebDAV) unless told otherwise. */
    private fun mediaPage(licensed: Boolean = true): MainActivity {
        // The licence is saved as annual with a verify time of now. The WebDAV test relies on this
        // plan, and only a perpetual one unlocks the cloud option there.
        if (licensed) LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "annual", 0L, System.currentTimeMillis()))
        val service = Robolectric.buildService(EvtaLorService::class.java).create().get()
        // The binder is registered before the activity is built, so any bind to EvtaLorService
        // from the app receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EvtaLorService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This switches to the media page through its navigation item; callers then find the media
        // views on the returned activity.
        activity.findViewById<View>(AppResources.id.nav_item_media).performClick()
        return activity
    }

    /** Runs the main looper until [done] holds (IO work finishes on other threads). */
    private fun until(done: () -> Boolean) {
        // until waits at most twenty seconds in all. The failure message carries the latest toast,
        // which shows any error text the app raised while the test waited.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
            // Each round runs the queued main-looper work, then sleeps 20 ms so background threads
            // can finish and post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** 添加媒体源 › NAS › SMB (0) or NFS (1): the protocol's dialog. */
    private fun nasDialog(activity: MainActivity, protocol: Int): AlertDialog {
        activity.findViewById<View>(AppResources.id.media_add_source).performClick()
        latestDialog().findViewById<View>(AppResources.id.option_nas)!!.performClick()
        // The NAS option opens a list of protocols, and performItemClick at that position picks
        // one. The idle lets the protocol's own dialog show before it is returned.
        latestDialog().listView.performItemClick(null, protocol, protocol.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        return latestDialog()
    }

    /**
     * Each list item's text is taken from the adapter item's toString, in adapter order.
     */
    private fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    /**
     * Collects all TextView texts under a view, depth first. Subclasses such as Button, EditText
     * and CheckBox count too, so dialog titles and button labels appear.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun key(code: Int) {
        // The key goes through RemoteUiDispatcher, the way the phone remote's key codes reach the
        // UI, rather than straight to a view.
        com.evtalor.tv.remote.RemoteUiDispatcher.dispatch(code)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sourcesOverviewShowsSectionsProbesRenamesAndRemovesSource() {
        // No provider in this test registers the nowhere.documents authority, so the local probe
        // fails. The playlist's port 1 has nothing listening, so both cards show without any
        // network.
        LocalDirectoryRepository(app).save(LocalDirectory("content://nowhere.documents/tree/usb", "U盘"))
        IptvPlaylistRepository(app).save(IptvPlaylist("p1", "电视台", "http://127.0.0.1:1/list.m3u"))
        val activity = mediaPage()
        val sections = activity.findViewById<android.view.ViewGroup>(AppResources.id.media_sources_sections)
        // Sections in display order: local before live; the local probe finds no provider.
        until { "存储不可用" in texts(sections) }
        val shown = texts(sections)
        // The index comparison checks that the local section comes before the live one in display
        // order.
        assertTrue(shown.toString(), shown.indexOf("本地") < shown.indexOf("直播") && "U盘" in shown && "电视台" in shown)

        // This is the first card of the first section row. The local section comes first, so the
        // card is the local source.
        fun card() = (sections.getChildAt(0).findViewById<android.view.ViewGroup>(AppResources.id.section_row)).getChildAt(0)
        // 编辑 renames a local source.
        card().performLongClick()
        // Item 0 of the long-press menu is 编辑, which opens the rename dialog.
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().apply {
            assertTrue(texts(window!!.decorView).contains("编辑本地存储"))
            (findViewById<android.widget.FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("电影盘")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("电影盘"), LocalDirectoryRepository(app).list().map { it.name })
        // The phone remote's DOWN and OK pick 删除 in the source menu.
        card().performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // From the first menu item, two DOWNs reach the third item, 删除, and DPAD_CENTER picks it.
        // The positive button of the confirmation then removes the source.
        listOf(android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER).forEach(::key)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(LocalDirectoryRepository(app).list().isEmpty())
        // The live card stays after the local one is removed.
        assertTrue("电影盘" !in texts(sections) && "电视台" in texts(sections))
    }

    /** Samba on 127.0.0.1 (its default protocols) sharing [share] as "media" to guests and to root with password "secret"; gives the port. */
    private fun startSamba(): Int {
        // Temporary folders are created for the owner only. Guest access runs under another
        // account than the test's, so the root, share and files are made readable by all, and
        // folders traversable.
        val root = Files.createTempDirectory("smb").toFile().apply { setReadable(true, false); setExecutable(true, false) }
        serverRoot = root
        val share = File(root, "share").apply { mkdirs(); setReadable(true, false); setExecutable(true, false) }
        // The share holds five entries: a video, a GBK-encoded text, an APK, a PDF and a
        // subfolder. The SMB test waits for exactly five list rows.
        File(share, "Show.S01E02.mp4").apply { writeText("hello"); setReadable(true, false) }
        File(share, "note.txt").apply { writeText("电视上的播放列表和字幕文件都可以在这里打开。", charset("GBK")); setReadable(true, false) }
        File(share, "app.apk").apply { writeText("apk"); setReadable(true, false) }
        File(share, "doc.pdf").apply { writeText("%PDF-1.4"); setReadable(true, false) }
        File(share, "sub").apply { mkdirs(); setReadable(true, false); setExecutable(true, false) }
        File(share, "sub/inner.mp4").apply { writeText("inner"); setReadable(true, false) }
        // Binding port 0 makes the OS pick a free port. The socket is closed at once so smbd can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val conf = File(root, "smb.conf")
        // smbd listens only on loopback at that port, with NetBIOS off. Unknown users are mapped
        // to guest. Every pid, lock, state, cache, private and ncalrpc folder, and the log, is
        // placed under root, so smbd needs no system folders. For example, "lock directory"
        // becomes root/lock_directory. The media share is read-only and open to guests.
        conf.writeText("[global]\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = $port\ndisable netbios = yes\n" +
            "map to guest = Bad User\nserver role = standalone server\nload printers = no\nprintcap name = /dev/null\n" +
            listOf("pid directory", "lock directory", "state directory", "cache directory", "private dir", "ncalrpc dir")
                .joinToString("") { "$it = ${File(root, it.replace(' ', '_')).apply { mkdirs() }.path}\n" } +
            "log file = ${root.path}/log\n[media]\npath = ${share.path}\nguest ok = yes\nread only = yes\n")
        // -F keeps smbd in the foreground, so this Process is the server that stopServer ends. -s
        // reads the generated config.
        server = ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.path).redirectErrorStream(true)
            .redirectOutput(File(root, "out")).start()
        // smbpasswd -s reads the new password twice from stdin, and -a adds root to the password
        // database in this config's private folder. waitFor ensures the account exists before any
        // test connects as root with secret.
        ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", "root").start().apply { outputStream.use { it.write("secret\nsecret\n".toByteArray()) }; waitFor() }
        return port
    }

    @Test
    @Config(shadows = [ReadingRetriever::class])
    fun smbShareIsAddedBrowsedAndPlayedFromSamba() {
        val port = startSamba()
        val activity = mediaPage()
        val dialog = nasDialog(activity, 0)
        dialog.findViewById<EditText>(AppResources.id.smb_host)!!.setText("127.0.0.1")
        dialog.findViewById<EditText>(AppResources.id.smb_port)!!.setText(port.toString())
        dialog.findViewById<EditText>(AppResources.id.smb_share)!!.setText("media")
        // Anonymous access uses the guest mapping, so no user or password is filled in.
        dialog.findViewById<CheckBox>(AppResources.id.smb_anonymous)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val list = activity.findViewById<RecyclerView>(AppResources.id.media_list)
        // The test needs five rows in the adapter and five bound child views, so the getChildAt
        // calls below find every entry.
        until { list.adapter!!.itemCount == 5 && list.childCount == 5 }
        assertEquals("媒体源 › media", activity.findViewById<TextView>(AppResources.id.media_breadcrumb).text.toString())
        fun open(name: String): android.content.Intent {
            (0 until 5).map { list.getChildAt(it) }.first { name in texts(it) }.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        // A video opens its detail page (episode chip; the thumbnail read from the share), whose play button starts the player on the smb: URI.
        val detail = Robolectric.buildActivity(MediaDetailActivity::class.java, open("Show.S01E02.mp4")).setup().get()
        assertTrue("S01E02" in texts(detail.findViewById(AppResources.id.detail_chips)))
        // read is set when the app passes a MediaDataSource to the retriever. That may happen on
        // another thread, so the test polls for it.
        until { ReadingRetriever.read != null }
        assertEquals("hello", ReadingRetriever.read)
        detail.findViewById<View>(AppResources.id.detail_play).performClick()
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(MediaPlayerActivity::class.java.name, intent.component!!.className)
        val source = MediaDataSourceFactory(app).createDataSource()
        // The player's URI is opened through the app's own data source factory. open returns the
        // length, which is 5 for "hello".
        assertEquals(5L, source.open(DataSpec(Uri.parse(intent.getStringExtra("media_uri")))))
        val bytes = ByteArray(5)
        source.read(bytes, 0, 5)
        source.close()
        assertEquals("hello", String(bytes))
        // A GBK text file is read over SMB and decoded.
        val text = Robolectric.buildActivity(TextViewerActivity::class.java, open("note.txt")).setup().get()
        val content = text.findViewById<TextView>(AppResources.id.text_viewer_content)
        until { "播放列表" in content.text }
        // A PDF is copied into the cache and a viewer is asked to open that copy.
        (0 until 5).map { list.getChildAt(it) }.first { "doc.pdf" in texts(it) }.performClick()
        var view: android.content.Intent? = null
        // The PDF copy runs off the main thread. The loop polls until an intent is started and
        // keeps it in view, because nextStartedActivity returns each intent only once.
        until { shadowOf(activity).nextStartedActivity?.also { view = it } != null }
        assertEquals("application/pdf", view!!.type)
        // The viewer is handed a FileProvider URI for the cached copy, not the smb: path.
        assertEquals("content://com.evtalor.tv.fileprovider/cache/documents/doc.pdf", view!!.data.toString())
        assertEquals("%PDF-1.4", File(app.cacheDir, "documents/doc.pdf").readText())
        // An APK is copied from the share into the cache and handed to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        (0 until 5).map { list.getChildAt(it) }.first { "app.apk" in texts(it) }.performClick()
        // Tapping the APK first asks for confirmation, and its positive button starts the copy and
        // then the install intent.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: android.content.Intent? = null
        until { shadowOf(activity).nextStartedActivity?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("apk", File(app.cacheDir, "updates/app.apk").readText())
        // Hiding a folder asks for a new password first; the private space then lists it.
        (0 until 5).map { list.getChildAt(it) }.first { "sub" in texts(it) }.performLongClick()
        // Item 0 of the folder's long-press menu hides it. With no password set yet, the next
        // dialog asks for a new one twice.
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().apply {
            findViewById<EditText>(AppResources.id.password_first)!!.setText("2468")
            findViewById<EditText>(AppResources.id.password_second)!!.setText("2468")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The hidden folder drops out of the listing, so four of the five rows remain.
        until { list.adapter!!.itemCount == 4 }
        // 显示选项 › 查看私密空间, behind the password.
        fun openPrivate() {
            activity.findViewById<View>(AppResources.id.media_view_options).performClick()
            // Item 3 of the view options is 查看私密空间. Unlocking fills only the first password field.
            latestDialog().listView.performItemClick(null, 3, 3)
            shadowOf(Looper.getMainLooper()).idle()
            latestDialog().apply {
                findViewById<EditText>(AppResources.id.password_first)!!.setText("2468")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        openPrivate()
        // The private space lists just the hidden folder.
        until { list.childCount == 1 && "sub" in texts(list.getChildAt(0)) }
        // Opened again from inside, the private space stays one level; OK on a hidden folder browses it and focuses its first entry.
        openPrivate()
        until { list.childCount == 1 }
        // Opening the private space while inside it does not nest: the breadcrumb keeps a single
        // 私密空间 level.
        assertEquals("媒体源 › media › 私密空间", activity.findViewById<TextView>(AppResources.id.media_breadcrumb).text.toString())
        list.getChildAt(0).performClick()
        // The wait also requires focus on the first row, which checks that OK on a hidden folder
        // moves focus into its listing.
        until { list.childCount == 1 && "inner.mp4" in texts(list.getChildAt(0)) && list.getChildAt(0).hasFocus() }
        assertEquals("媒体源 › media › 私密空间 › sub", activity.findViewById<TextView>(AppResources.id.media_breadcrumb).text.toString())
    }

    @Test
    fun smbTestsAndSavesAFolderInsideTheShareAfterAWrongPasswordIsNamed() {
        val port = startSamba()
        val activity = mediaPage()
        val dialog = nasDialog(activity, 0)
        fun field(id: Int, text: String) = dialog.findViewById<EditText>(id)!!.setText(text)
        field(AppResources.id.smb_host, "127.0.0.1")
        field(AppResources.id.smb_port, port.toString())
        field(AppResources.id.smb_share, "media")
        field(AppResources.id.smb_username, "root")
        field(AppResources.id.smb_password, "wrong")
        // sub is the folder inside the share that is saved as the connection's starting path,
        // stored as /sub.
        field(R.id.smb_path, "sub")
        val save = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        save.performClick()
        // The save button is disabled while the connection is tested and enabled again when the
        // test fails. The dialog stays open with its label unchanged.
        until { save.isEnabled }
        assertEquals("SMB 连接失败：用户名或密码错误", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals("测试并保存", save.text.toString())
        field(AppResources.id.smb_password, "secret")
        // 浏览共享 lists the shares under the way back; a share fills its field; back redraws the last scan (none here).
        field(AppResources.id.smb_share, "")
        dialog.findViewById<View>(AppResources.id.smb_browse_shares)!!.performClick()
        val results = dialog.findViewById<android.view.ViewGroup>(AppResources.id.smb_scan_results)!!
        until { "media" in texts(results) }
        results.getChildAt(texts(results).indexOf("media")).performClick()
        assertEquals("media", dialog.findViewById<EditText>(AppResources.id.smb_share)!!.text.toString())
        // 返回设备列表 returns to the device list. No LAN scan was run, so the list is empty and the
        // status shows that no SMB device was found.
        results.getChildAt(texts(results).indexOf("返回设备列表")).performClick()
        assertEquals(0, results.childCount)
        assertEquals("局域网内未发现 SMB 设备", dialog.findViewById<TextView>(AppResources.id.smb_scan_status)!!.text.toString())
        // With the right password the connection tests and saves. Browsing starts at /sub, whose
        // only entry is inner.mp4.
        save.performClick()
        val list = activity.findViewById<RecyclerView>(AppResources.id.media_list)
        until { list.childCount == 1 && "inner.mp4" in texts(list.getChildAt(0)) }
        assertEquals("/sub", SmbConnectionRepository(app).list().single().path)
        // 编辑 in the source menu reopens the dialog filled in; saving keeps the connection's id.
        val saved = SmbConnectionRepository(app).list().single()
        (activity.supportFragmentManager.findFragmentById(AppResources.id.content_container) as MediaBrowserFragment).showSources()
        activity.findViewById<android.view.ViewGroup>(AppResources.id.section_row).getChildAt(0).performLongClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().apply {
            assertTrue(texts(window!!.decorView).contains("编辑 SMB 共享"))
            assertEquals("127.0.0.1", findViewById<EditText>(AppResources.id.smb_host)!!.text.toString())
            findViewById<EditText>(AppResources.id.smb_name)!!.setText("影音")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The test waits for a single entry with the same id and the new name, which shows that
        // editing replaces the saved connection instead of adding one.
        until { SmbConnectionRepository(app).list().map { it.id to it.name } == listOf(saved.id to "影音") }
    }

    @Test
    fun nfsExportsAreListedThenOneIsSavedBrowsedAndRead() {
        val root = Files.createTempDirectory("nfs").toFile()
        serverRoot = root
        // The media export holds a subfolder, a clip and an image, three rows in all. photos stays
        // empty and only serves as a second export.
        File(root, "media/sub").mkdirs()
        File(root, "photos").mkdirs()
        File(root, "media/clip.mp4").writeText("hello")
        // The image is 3000 bytes of a repeating pattern, so contentEquals below catches a
        // misplaced or missing read.
        val image = ByteArray(3000) { (it * 7).toByte() }
        File(root, "media/pic.png").writeBytes(image)
        val conf = File(root, "ganesha.conf")
        // The server runs NFSv3 only, with the NFS port at 2049 and the mount port at 20048, and
        // no lock or quota services. Graceless lets it serve at once. media is exported as id 1
        // and photos as id 2, both read-only, each under a pseudo path of its name.
        conf.writeText("NFS_CORE_PARAM { Protocols = 3; NFS_Port = 2049; MNT_Port = 20048; Enable_NLM = false; Enable_RQUOTA = false; }\n" +
            "NFSV4 { Graceless = true; }\n" + listOf("media", "photos").withIndex().joinToString("") { (i, name) ->
                "EXPORT { Export_Id = ${i + 1}; Path = ${root.path}/$name; Pseudo = /$name; Access_Type = RO; Squash = No_Root_Squash; " +
                    "SecType = sys; Protocols = 3; FSAL { Name = VFS; } }\n" })
        // rpcbind and ganesha.nfsd share a private /run; the PID namespace ends both with the process.
        server = ProcessBuilder("unshare", "-m", "-p", "-f", "--kill-child", "sh", "-c", "mount -t tmpfs tmpfs /run; rpcbind -f -w & sleep 1; " +
            "exec ganesha.nfsd -F -f ${conf.path} -L ${root.path}/log -p ${root.path}/pid").redirectErrorStream(true).redirectOutput(File(root, "out")).start()
        // The server counts as ready once port 2049 accepts a connection and the mount service
        // lists both exports.
        until { runCatching { java.net.Socket("127.0.0.1", 2049).close() }.isSuccess && NfsExportsQuery.exports("127.0.0.1").size == 2 }

        val activity = mediaPage()
        val dialog = nasDialog(activity, 1)
        fun <T : View> view(id: Int) = dialog.findViewById<T>(id)!!
        view<EditText>(AppResources.id.nfs_host).setText("127.0.0.1")
        view<EditText>(AppResources.id.nfs_export).setText("/nowhere")
        // The first save names an export that does not exist. The server refuses it, the error
        // toast shows, and the save button is enabled again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled }
        assertEquals("NFS 连接失败：NFS 服务器拒绝访问", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // A scan that found 127.0.0.1 (scans run only in a network namespace): its button lists both exports and the way back.
        val results = view<android.widget.LinearLayout>(AppResources.id.nfs_scan_results)
        // ShowNfsDevicesAction takes mutable references. devices holds the scan result, here only
        // 127.0.0.1. showDevices holds the action itself, so its way-back row can call it again.
        val devices = kotlin.jvm.internal.Ref.ObjectRef<List<String>>().apply { element = listOf("127.0.0.1") }
        val showDevices = kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>()
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MediaBrowserFragment>().single()
        showDevices.element = ShowNfsDevicesAction(results, devices, view(AppResources.id.nfs_host), view(AppResources.id.nfs_name), fragment,
            view(AppResources.id.nfs_scan_status), dialog, view(AppResources.id.nfs_export), showDevices, view(AppResources.id.nfs_uid),
            view(AppResources.id.nfs_gid), null, results)
        // The action draws one row per device. Clicking the device row asks the host for its
        // exports.
        showDevices.element!!.invoke()
        results.getChildAt(0).performClick()
        until { results.childCount == 3 }
        // Exports are listed by their full server path, followed by the way back, three rows in
        // all.
        assertEquals(listOf("${root.path}/media", "${root.path}/photos", "返回设备列表"), texts(results))
        results.getChildAt(2).performClick()
        // The way back redraws the device list from devices.
        assertEquals(listOf("127.0.0.1"), texts(results))
        results.getChildAt(0).performClick()
        until { results.childCount == 3 }
        results.getChildAt(0).performClick()
        // Picking the media export fills the name with the last element of its path.
        assertEquals("media", view<EditText>(AppResources.id.nfs_name).text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val list = activity.findViewById<RecyclerView>(AppResources.id.media_list)
        // The media export's three entries are sub, clip.mp4 and pic.png.
        until { list.childCount == 3 }
        assertEquals("媒体源 › media", activity.findViewById<TextView>(AppResources.id.media_breadcrumb).text.toString())
        // A listing that a newer load superseded fails without covering the folder now shown.
        kotlinx.coroutines.runBlocking { fragment.loadNfsEntries(fragment.loadGeneration - 1, NasConnection("old", "old", "127.0.0.1", "/nowhere"), "/") }
        assertEquals(View.GONE, activity.findViewById<View>(AppResources.id.media_status).visibility)
        (0 until 3).map { list.getChildAt(it) }.first { "pic.png" in texts(it) }.performClick()
        val uri = shadowOf(activity).nextStartedActivity.getStringArrayExtra("image_uris")!!.single()
        val source = MediaDataSourceFactory(app).createDataSource()
        assertEquals(image.size.toLong(), source.open(DataSpec(Uri.parse(uri))))
        val bytes = ByteArray(image.size)
        var read = 0
        // open returns the whole size. read may return fewer bytes than asked, so the loop
        // continues until all 3000 have arrived.
        while (read < bytes.size) read += source.read(bytes, read, bytes.size - read)
        source.close()
        assertTrue(bytes.contentEquals(image))
    }

    @Test
    fun iptvPlaylistFromHttpShowsGroupsAndPlaysChannelWithEpg() {
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        val requested = java.util.concurrent.ConcurrentLinkedQueue<String>()
        // Each context records the request path, then answers 200 with the body encoded as UTF-8
        // and its exact length.
        fun serve(path: String, body: () -> String) = server.createContext(path) { exchange ->
            requested += exchange.requestURI.path
            val bytes = body().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // The playlist has two channels in two groups. CCTV-1 points at port 1, where nothing
        // serves, and 湖南卫视 points at an HLS playlist on this server.
        serve("/list.m3u") { "#EXTM3U\n#EXTINF:-1 group-title=\"央视\",CCTV-1\nhttp://127.0.0.1:1/c1.ts\n" +
            "#EXTINF:-1 group-title=\"卫视\",湖南卫视\nhttp://127.0.0.1:${server.address.port}/hn/live.m3u8\n" }
        // This is a live playlist with one two-second segment. A request for the segment shows
        // that the channel was played through HLS.
        serve("/hn/live.m3u8") { "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg0.ts\n" }
        serve("/hn/seg0.ts") { "" }
        server.start()
        try {
            // A fresh EPG cache file, so the guide is read from it and not downloaded.
            val now = System.currentTimeMillis() / 1000
            // The cache holds one programme for CCTV1 that started a minute ago and ends in an
            // hour, in epoch seconds. The test expects it as the programme now playing.
            File(app.cacheDir, "epg.json").writeText("{\"CCTV1\":[[${now - 60},${now + 3600},\"新闻联播\"]]}")
            val activity = mediaPage()
            activity.findViewById<View>(AppResources.id.media_add_source).performClick()
            latestDialog().findViewById<View>(AppResources.id.option_live)!!.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = latestDialog()
            // The URL has no scheme, and the test expects the dialog to accept it that way.
            dialog.findViewById<EditText>(AppResources.id.iptv_url)!!.setText("127.0.0.1:${server.address.port}/list.m3u")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val list = activity.findViewById<RecyclerView>(AppResources.id.media_list)
            // The top level lists one row per group, so there are two rows.
            until { list.childCount == 2 && "央视" in texts(list.getChildAt(0)) }
            list.getChildAt(0).performClick()
            until { list.childCount == 1 && "CCTV-1" in texts(list.getChildAt(0)) }
            list.getChildAt(0).performClick()
            // The live player is built from the intent that the channel click started.
            val live = Robolectric.buildActivity(LiveTvPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            until { live.findViewById<TextView>(AppResources.id.live_now_playing).text == "新闻联播" }
            assertEquals("CCTV-1", live.findViewById<TextView>(AppResources.id.live_channel_name).text.toString())
            // RIGHT: the programme guide of the channel, closed by OK.
            live.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_RIGHT))
            val guide = latestDialog()
            assertTrue(items(guide).toString(), items(guide).single().endsWith("新闻联播"))
            guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(!guide.isShowing)
            // LEFT: the groups (全部 first); a group lists its channels, and its HLS channel plays through the HLS module.
            live.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_DPAD_LEFT))
            assertEquals(listOf("全部", "央视", "卫视"), items(latestDialog()))
            latestDialog().listView.performItemClick(null, 2, 2)
            shadowOf(Looper.getMainLooper()).idle()
            // 全部 is item 0, so 卫视 is item 2. Its single channel shows the number 2, its position
            // in the whole playlist.
            assertEquals(listOf("2  湖南卫视"), items(latestDialog()))
            latestDialog().listView.performItemClick(null, 0, 0)
            // Waiting for the segment request shows the player reached the media segments, not
            // just the playlist.
            until { "/hn/seg0.ts" in requested }
            assertEquals("湖南卫视", live.findViewById<TextView>(AppResources.id.live_channel_name).text.toString())
            // 编辑 opens the filled dialog; saving keeps the playlist's id, so one card shows the new name.
            val id = IptvPlaylistRepository(app).list().single().id
            (activity.supportFragmentManager.findFragmentById(AppResources.id.content_container) as MediaBrowserFragment).showSources()
            activity.findViewById<android.view.ViewGroup>(AppResources.id.section_row).getChildAt(0).performLongClick()
            latestDialog().listView.performItemClick(null, 0, 0)
            shadowOf(Looper.getMainLooper()).idle()
            latestDialog().apply {
                assertTrue(texts(window!!.decorView).contains("编辑 IPTV 直播源"))
                findViewById<EditText>(AppResources.id.iptv_name)!!.setText("新台")
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            // The test waits for the same id and the new name in a single entry.
            until { IptvPlaylistRepository(app).list().map { it.id to it.name } == listOf(id to "新台") }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun unlicensedLibraryPromptsAndLeadsToActivation() {
        IptvPlaylistRepository(app).save(IptvPlaylist("p1", "电视台", "http://127.0.0.1:1/list.m3u"))
        val activity = mediaPage(licensed = false)
        // Without a licence, tapping the saved playlist's card only prompts, and the list stays
        // hidden.
        activity.findViewById<android.view.ViewGroup>(AppResources.id.section_row).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(latestDialog().window!!.decorView).contains("此功能需要有效的服务授权，请先激活授权"))
        assertEquals(View.GONE, activity.findViewById<View>(AppResources.id.media_list).visibility)
        // The prompt's positive button leads to the activation dialog.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("激活服务授权"))
    }

    @Test
    fun webDavNeedsLicenceThenIsAddedAndBrowsedOverHttps() {
        val root = Files.createTempDirectory("dav").toFile()
        serverRoot = root
        File(root, "dav/films").mkdirs()
        File(root, "dav/films/movie.mkv").writeText("mkv")
        fun run(vararg command: String) = check(ProcessBuilder(*command).redirectErrorStream(true).start().waitFor() == 0)
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "$root/key.pem", "-out", "$root/cert.pem",
            "-days", "1", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1")
        // The certificate is imported into a PKCS12 trust store. The two system properties point
        // the JVM's default trust store at it, so the app's HTTPS client trusts rclone.
        run("keytool", "-importcert", "-noprompt", "-alias", "dav", "-file", "$root/cert.pem", "-keystore", "$root/trust.p12", "-storepass", "secret")
        System.setProperty("javax.net.ssl.trustStore", "$root/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        val port = ServerSocket(0).use { it.localPort }
        server = ProcessBuilder("rclone", "serve", "webdav", "$root/dav", "--addr", "127.0.0.1:$port", "--cert", "$root/cert.pem",
            "--key", "$root/key.pem", "--user", "tv", "--pass", "pw").redirectErrorStream(true).redirectOutput(File(root, "out")).start()
        // The server counts as ready once its port accepts a connection.
        until { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }

        // Without a perpetual licence the cloud option only tells that one is needed.
        val activity = mediaPage()
        activity.findViewById<View>(AppResources.id.media_add_source).performClick()
        latestDialog().findViewById<View>(AppResources.id.option_cloud)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // mediaPage saved an annual licence, and the cloud option still reports that a licence is
        // needed.
        assertTrue(texts(latestDialog().window!!.decorView).contains("需要服务授权"))

        // Saving a perpetual licence unlocks the cloud option on the next try.
        LicenseRepository(app).save(LicenseResult(true, "device", "activation", "ABCD", 2, "perpetual", 0L, System.currentTimeMillis()))
        activity.findViewById<View>(AppResources.id.media_add_source).performClick()
        latestDialog().findViewById<View>(AppResources.id.option_cloud)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(AppResources.id.webdav_url)!!.setText("https://127.0.0.1:$port/")
        dialog.findViewById<EditText>(AppResources.id.webdav_username)!!.setText("tv")
        dialog.findViewById<EditText>(AppResources.id.webdav_password)!!.setText("pw")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = activity.findViewById<RecyclerView>(AppResources.id.media_list)
        until { list.childCount == 1 && "films" in texts(list.getChildAt(0)) }
        list.getChildAt(0).performClick()
        until { list.childCount == 1 && "movie.mkv" in texts(list.getChildAt(0)) }
        // The breadcrumb names the source by its host.
        assertEquals("媒体源 › 127.0.0.1 › films", activity.findViewById<TextView>(AppResources.id.media_breadcrumb).text.toString())
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<MediaBrowserFragment>().single()
        // As with NFS, an out-of-date generation's failing listing must not show the status view
        // over the folder on screen.
        kotlinx.coroutines.runBlocking { openWebDavEntries(fragment.loadGeneration - 1, fragment, WebDavConnection("old", "old", "https://127.0.0.1:1/", "tv"), "/") }
        assertEquals(View.GONE, activity.findViewById<View>(AppResources.id.media_status).visibility)
    }

    @Test
    fun playerResumesFromHistoryAndChangesSpeedFromSettingsButton() {
        // 5_000 is the position the player is expected to seek to from history.
        PlaybackHistoryRepository(app).save("clip", 5_000, 600_000)
        val intent = android.content.Intent(app, MediaPlayerActivity::class.java)
            .putExtra("media_uri", Uri.fromFile(File(app.cacheDir, "clip.mp4")).toString()).putExtra("media_id", "clip")
            .putExtra("media_title", "clip.mp4")
        val player = Robolectric.buildActivity(MediaPlayerActivity::class.java, intent).setup().get()
        val resume = player.findViewById<View>(AppResources.id.media_player_resume)
        until { resume.visibility == View.VISIBLE }
        val exo = player.findViewById<androidx.media3.ui.PlayerView>(AppResources.id.media_player_view).player!!
        assertEquals(5_000L, exo.currentPosition)
        player.findViewById<View>(androidx.media3.ui.R.id.exo_settings).performClick()
        // The settings button lists speed, subtitles and subtitle size. Item 0 opens the speed
        // list.
        assertEquals(listOf("播放速度", "字幕", "字幕大小"), items(latestDialog()))
        latestDialog().listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        latestDialog().listView.performItemClick(null, 4, 4)
        // Item 4 of the speed list is expected to set a speed of 1.5.
        assertEquals(1.5f, exo.playbackParameters.speed)
    }
}

/** The retriever as Robolectric's, reading all of a MediaDataSource it is handed. */
@Implements(MediaMetadataRetriever::class)
class ReadingRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(source: MediaDataSource) {
        // Reads all source.size bytes from offset 0, decodes them with the default charset and
        // keeps the text, before Robolectric's retriever takes the source.
        read = String(ByteArray(source.size.toInt()).also { source.readAt(0, it, 0, it.size) })
        super.setDataSource(source)
    }

    companion object {
        /**
         * The field is volatile because setDataSource may run on another thread than the test that
         * polls it.
         */
        @Volatile var read: String? = null
    }
}
