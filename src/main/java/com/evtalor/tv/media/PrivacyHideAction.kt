/*
 * A no-argument callback that hides its captured private entry through the fragment.
 */
package com.evtalor.tv.media

internal class PrivacyHideAction(
    private val fragment: MediaBrowserFragment,
    private val entry: PrivateEntry
) : () -> Unit {
    override fun invoke() {
        fragment.hideEntry(entry)
    }
}
