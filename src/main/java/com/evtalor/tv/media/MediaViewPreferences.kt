/*
 * Stores the media list's layout mode and sort order in a private shared-preferences file, keeping
 * each enum by its name.
 */
package com.evtalor.tv.media

import android.content.Context
import android.content.SharedPreferences

class MediaViewPreferences(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    var layoutMode: MediaLayoutMode
        get() = runCatching {
            // A missing key becomes an empty string, and valueOf throws on that or on an unknown
            // name; runCatching turns the failure into the default.
            MediaLayoutMode.valueOf(preferences.getString(KEY_LAYOUT, null).orEmpty())
        }.getOrDefault(MediaLayoutMode.GRID)
        set(value) = preferences.edit().putString(KEY_LAYOUT, value.name).apply()

    var sortOrder: MediaSortOrder
        get() = runCatching {
            MediaSortOrder.valueOf(preferences.getString(KEY_SORT, null).orEmpty())
        }.getOrDefault(MediaSortOrder.NAME_ASC)
        set(value) = preferences.edit().putString(KEY_SORT, value.name).apply()

    private companion object {
        const val PREFERENCES = "media_view"
        const val KEY_LAYOUT = "layout_mode"
        const val KEY_SORT = "sort_order"
    }
}
