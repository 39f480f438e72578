/*
 * A function object that passes each long-clicked item to the fragment's onItemLongClicked.
 */
package com.evtalor.tv.media

internal class OnItemLongClickedRef(private val receiver: MediaBrowserFragment) : (MediaBrowserItem) -> Unit {
    override fun invoke(item: MediaBrowserItem) = receiver.onItemLongClicked(item)
}
