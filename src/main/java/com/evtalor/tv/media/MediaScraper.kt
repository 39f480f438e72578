package com.evtalor.tv.media

import android.content.Context
import java.io.File

/**
 * Film metadata for the detail page, cached per stable id. No metadata service is configured in
 * this build, so a lookup finds nothing: it is recorded as attempted and reported as no result,
 * and the page keeps the title parsed from the file name.
 */
class MediaScraper(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("evtalor_media_scraper", Context.MODE_PRIVATE)

    fun cached(stableId: String): ScrapedMeta? = null

    fun cachedPoster(stableId: String): File? = null

    fun attempted(stableId: String): Boolean = preferences.getBoolean(stableId, false)

    fun request(stableId: String, name: String, callback: (ScrapedMeta?, File?) -> Unit) {
        preferences.edit().putBoolean(stableId, true).apply()
        callback(null, null)
    }
}
