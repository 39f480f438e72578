/*
 * Shows a replaceable list of MediaBrowserItem in a RecyclerView, using one layout for every row
 * based on layoutMode. Changing the mode rebinds every position, and the view type follows the
 * mode. Each Holder binds its text and attaches listener objects. The companion's static functions
 * route focus changes to the marquee toggle and route clicks and long clicks to the adapter's
 * callbacks. Thumbnails come from the optional ThumbnailStore. List rows read only its cache,
 * while grid cards request thumbnails for video entries and keep a result only if the holder still
 * shows that item.
 */
package com.evtalor.tv.media

import android.graphics.BitmapFactory
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evtalor.tv.MainActivityFocusListener
import com.evtalor.tv.R

/**
 * Media browser adapter. Shows [MediaBrowserItem]s as grid cards or as list rows,
 * depending on [layoutMode]; list rows show a cached thumbnail when one exists.
 */
class MediaBrowserAdapter(
    private val onClick: (MediaBrowserItem) -> Unit,
    private val onLongClick: (MediaBrowserItem) -> Unit,
    private val thumbnails: ThumbnailStore? = null,
) : RecyclerView.Adapter<MediaBrowserAdapter.Holder>() {

    private val items = mutableListOf<MediaBrowserItem>()
    var layoutMode = MediaLayoutMode.GRID
        set(value) { if (field == value) return; field = value; if (items.isNotEmpty()) notifyItemRangeChanged(0, items.size) }

    /**
     * Stable ids come from the hash of each item's id string, as shown in getItemId.
     */
    init { setHasStableIds(true) }

    /** Every media entry currently displayed, in on-screen order. */
    fun currentEntries(): List<MediaEntry> = items.mapNotNull { it.entry }

    /**
     * The list is replaced by removing everything and then inserting everything, with no diffing.
     * The removal is reported before the new items are added, so the counts match at each
     * notification.
     */
    fun submit(newItems: List<MediaBrowserItem>) {
        val old = items.size
        items.clear()
        if (old > 0) notifyItemRangeRemoved(0, old)
        items.addAll(newItems)
        if (items.isNotEmpty()) notifyItemRangeInserted(0, items.size)
    }

    /**
     * Every position shares one view type, the ordinal of the current mode.
     */
    override fun getItemViewType(position: Int) = layoutMode.ordinal
    override fun getItemId(position: Int) = items[position].id.hashCode().toLong()
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Any view type other than LIST inflates the card layout.
        val layout = if (viewType == MediaLayoutMode.LIST.ordinal) R.layout.item_media_entry_row else R.layout.item_media_entry
        return Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false), this)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

    class Holder(view: View, private val adapter: MediaBrowserAdapter) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.media_entry_title)
        private val detail: TextView = view.findViewById(R.id.media_entry_detail)
        val badge: TextView = view.findViewById(R.id.media_entry_badge)
        val thumb: ImageView = view.findViewById(R.id.media_entry_thumb)
        // Holds the id of the item last bound here. The asynchronous thumbnail callback compares
        // against it.
        var boundId = ""
        // The layout's line count, restored when focus leaves.
        private val titleLines = title.maxLines

        /** Marquee (slide-around) the title when the card is focused; ellipsize otherwise. */
        private fun applyMarquee(focused: Boolean) {
            title.isSelected = focused
            // Marquee only scrolls a single line.
            title.maxLines = if (focused) 1 else titleLines
            title.ellipsize = if (focused) TextUtils.TruncateAt.MARQUEE else TextUtils.TruncateAt.END
        }

        fun bind(item: MediaBrowserItem) {
            boundId = item.id
            // Creates a new focus listener on each bind, and it carries this holder.
            itemView.onFocusChangeListener = MainActivityFocusListener(this, 4)
            applyMarquee(itemView.hasFocus())
            badge.text = item.badge
            badge.visibility = View.VISIBLE
            // Holders are recycled, so the thumbnail is cleared and the badge restored. Without
            // this, a previous item's image could stay on screen.
            thumb.setImageDrawable(null)
            thumb.visibility = View.GONE
            title.text = item.title
            detail.text = item.detail
            itemView.setOnClickListener(MediaBrowserCardClickListener(1, adapter, item))
            itemView.setOnLongClickListener(MediaBrowserLongClickListener(1, adapter, item))

            val entry = item.entry
            // List rows only show an already cached thumbnail; they never request a new one.
            if (adapter.layoutMode == MediaLayoutMode.LIST && entry != null) {
                val t = adapter.thumbnails?.cachedThumbnail(entry.stableId)
                if (t != null) {
                    thumb.setImageBitmap(BitmapFactory.decodeFile(t.absolutePath))
                    thumb.visibility = View.VISIBLE
                    badge.visibility = View.GONE
                }
                // Returns in list mode even when nothing is cached, so the request below is never
                // reached for list rows.
                return
            }
            // Only grid cards for VIDEO entries request thumbnails. Other kinds keep their badge.
            if (adapter.thumbnails != null && entry != null && entry.kind == MediaEntryKind.VIDEO) {
                adapter.thumbnails?.request(entry) { file ->
                    // Skip results that arrive after this holder was rebound to another item.
                    if (boundId == item.id) {
                        thumb.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                        thumb.visibility = View.VISIBLE
                        badge.visibility = View.GONE
                    }
                }
            }
        }

        companion object {
            @JvmStatic
            fun invokeFocusChange(holder: Holder, view: View, hasFocus: Boolean) = holder.applyMarquee(hasFocus)

            @JvmStatic
            fun invokeClick(adapter: MediaBrowserAdapter, item: MediaBrowserItem, view: View) = adapter.onClick(item)

            @JvmStatic
            fun invokeLongClick(adapter: MediaBrowserAdapter, item: MediaBrowserItem, view: View): Boolean {
                adapter.onLongClick(item)
                // Returning true marks the long press as consumed.
                return true
            }
        }
    }
}
