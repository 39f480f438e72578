/*
 * Lets one Media3 DataSource serve several URI schemes by building a fresh delegate on each open.
 * smb, nfs and webdav get dedicated sources, and anything else goes to a DefaultDataSource backed
 * by an HTTP source. Transfer listeners are kept in a list so that those added before open are
 * attached to every new delegate.
 */
package com.evtalor.tv.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Picks the concrete data source from the URI scheme on open() and forwards every later
 * call to it until close().
 */
@UnstableApi
internal class RoutingDataSource(context: Context) : DataSource {
    private val appContext = context.applicationContext
    private val listeners = mutableListOf<TransferListener>()
    private var delegate: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
        delegate?.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // Each open must be followed by close before the object is reused. A second open without
        // close throws.
        if (delegate != null) throw IllegalStateException("DataSource is already open")
        val target = when (dataSpec.uri.scheme) {
            "smb" -> SmbDataSource(appContext)
            "nfs" -> NfsDataSource(appContext)
            "webdav" -> WebDavDataSource(appContext)
            else -> {
                // DefaultDataSource serves file, asset, content and similar URIs itself and hands
                // http and https to the given HTTP source.
                DefaultDataSource(appContext, DefaultHttpDataSource.Factory().createDataSource())
            }
        }
        // Listeners are attached before open so they see the transfer begin.
        listeners.forEach { target.addTransferListener(it) }
        // Set before opening so that close() can still release the delegate if its open throws.
        delegate = target
        return target.open(dataSpec)
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val delegate = delegate ?: throw IllegalStateException("DataSource is not open")
        return delegate.read(buffer, offset, length)
    }

    override fun getUri(): Uri? = delegate?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        delegate?.responseHeaders ?: emptyMap()

    @Throws(IOException::class)
    override fun close() {
        try {
            delegate?.close()
        } finally {
            // Cleared even when close throws, so the next open is allowed.
            delegate = null
        }
    }
}
