package com.evtalor.tv.remote

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Exposes the phone remote URL, and whether the remote is running, to other apps on this device.
 * The column names are part of the provider's contract and must not change.
 */
class PhoneRemoteProvider : ContentProvider() {
  /**
   * Nothing to prepare up front; the URL is read from PhoneRemoteInfo on every query.
   */
  override fun onCreate(): Boolean = true

  /**
   * The same single-item type is returned for any URI, including ones query() rejects.
   */
  override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.$AUTHORITY.url"

  /**
   * Read-only: writes are accepted and do nothing, reporting zero rows or no URI.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? {
    // Unknown URIs get a null cursor rather than an exception.
    if (uri.authority != AUTHORITY || uri.path != "/$PATH_URL") return null

    val url = PhoneRemoteInfo.url
    return MatrixCursor(arrayOf(COLUMN_URL, COLUMN_RUNNING), 1).apply {
      // Always exactly one row; running is 1 exactly when a URL is set, and the URL column is null
      // otherwise.
      addRow(arrayOf<Any?>(url, if (url != null) 1 else 0))
    }
  }

  companion object {
    const val AUTHORITY = "com.evtalor.tv.phoneremote"
    const val PATH_URL = "url"
    const val COLUMN_URL = "url"
    const val COLUMN_RUNNING = "running"
  }
}
