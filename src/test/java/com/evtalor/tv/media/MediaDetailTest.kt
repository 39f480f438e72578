/*
 * Checks that the media detail screen fills its overview, rating chip and poster from the metadata
 * server named by the evtalor.metadata.url property, and that its restart button launches the
 * player at position 0. Each test points that property at a MetadataServerStandIn serving a
 * temporary directory, and stop puts the old value back and deletes the directory.
 */
package com.evtalor.tv.media

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evtalor.tv.AppResources
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MetadataServerStandIn

@RunWith(RobolectricTestRunner::class)
class MediaDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("metadata").toFile()
    private val standIn = MetadataServerStandIn(File(dir, "catalogue.json")).apply { trustInThisProcess() }
    /**
     * setProperty returns the previous value, which stop restores once the test ends.
     */
    private val defaultUrl = System.setProperty("evtalor.metadata.url", standIn.baseUrl)

    @After
    fun stop() {
        standIn.close()
        System.setProperty("evtalor.metadata.url", defaultUrl)
        dir.deleteRecursively()
    }

    @Test
    fun filmInTheCatalogueShowsOverviewRatingAndPosterAndPlayButtonsStartThePlayer() {
        // The catalogue's poster field names this copied file, so the poster has a real image to
        // load.
        File("src/main/res/drawable-xhdpi/app_banner.png").copyTo(File(dir, "matrix.png"))
        File(dir, "catalogue.json").writeText("""[{"title":"The Matrix","year":"1999","overview":"黑客尼奥发现世界是虚拟的。","rating":8.7,"poster":"matrix.png"}]""")
        val intent = Intent(app, MediaDetailActivity::class.java).putExtra("detail_uri", "file:///films/The.Matrix.1999.1080p.mkv")
            .putExtra("detail_stable_id", "matrix").putExtra("detail_name", "The.Matrix.1999.1080p.mkv")
        val detail = Robolectric.buildActivity(MediaDetailActivity::class.java, intent).setup().get()
        val overview = detail.findViewById<TextView>(AppResources.id.detail_overview)
        // The metadata loads asynchronously, so the test waits until the overview becomes visible,
        // giving up after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        // Idling the main looper runs posted UI updates, and the sleep gives background work time
        // to finish.
        while (overview.visibility != View.VISIBLE && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("黑客尼奥发现世界是虚拟的。", overview.text.toString())
        val chips = detail.findViewById<ViewGroup>(AppResources.id.detail_chips)
        // The chip text is built from the catalogue's rating of 8.7.
        assertTrue((0 until chips.childCount).any { (chips.getChildAt(it) as TextView).text == "评分 8.7" })
        assertTrue(detail.findViewById<ImageView>(AppResources.id.detail_thumb).drawable != null)
        assertEquals(View.GONE, detail.findViewById<View>(AppResources.id.detail_thumb_placeholder).visibility)

        // 从头播放 appears once there is a saved position, and starts the player at 0.
        PlaybackHistoryRepository(app).save("matrix", 60_000, 600_000)
        // A new activity is built so it reads the position just saved under the stable id matrix.
        Robolectric.buildActivity(MediaDetailActivity::class.java, intent).setup().get().apply {
            findViewById<View>(AppResources.id.detail_restart).performClick()
            // The default of -1 separates a missing extra from a real start at 0.
            assertEquals(0L, shadowOf(this).nextStartedActivity.getLongExtra("media_start_position", -1L))
        }
    }
}
