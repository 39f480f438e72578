/*
 * Carries one browser row's display texts, an untyped payload and an optional entry.
 */
package com.evtalor.tv.media

data class MediaBrowserItem(
    val id: String,
    val title: String,
    val detail: String,
    val badge: String,
    val payload: Any,
    val entry: MediaEntry? = null
)
