/*
 * Publicly exposes the fragment's materializeLocally for one entry, returning its result.
 */
package com.evtalor.tv.media

fun MediaBrowserFragment.materializeLocalEntry(entry: MediaEntry) = materializeLocally(entry)
