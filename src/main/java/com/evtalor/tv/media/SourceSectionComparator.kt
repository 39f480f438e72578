/*
 * Orders pending sections by their type's displayOrder, ascending; sections with equal order
 * compare as equal.
 */
package com.evtalor.tv.media

internal class SourceSectionComparator : Comparator<MediaBrowserFragment.PendingSection> {
    override fun compare(first: MediaBrowserFragment.PendingSection, second: MediaBrowserFragment.PendingSection): Int =
        compareValues(first.type.displayOrder, second.type.displayOrder)
}
