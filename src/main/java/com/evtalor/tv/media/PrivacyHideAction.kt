package com.evtalor.tv.media

private class PrivacyHideAction(
    private val fragment: MediaBrowserFragment,
    private val entry: PrivateEntry
) : () -> Unit {
    override fun invoke() {
        fragment.hideEntry(entry)
    }
}
