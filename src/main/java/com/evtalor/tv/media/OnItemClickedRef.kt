/*
 * A function object that passes each clicked item to the fragment's onItemClicked.
 */
package com.evtalor.tv.media

internal class OnItemClickedRef(private val receiver: MediaBrowserFragment) : (MediaBrowserItem) -> Unit {
    override fun invoke(item: MediaBrowserItem) = receiver.onItemClicked(item)
}
