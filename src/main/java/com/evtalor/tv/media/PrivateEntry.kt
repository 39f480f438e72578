/*
 * Holds one entry in the private list: a key, which the repository uses to deduplicate, its source
 * type and location, and a directory flag.
 */
package com.evtalor.tv.media

data class PrivateEntry(
    val key: String,
    val type: String,
    val sourceId: String,
    val sourceName: String,
    val path: String,
    val name: String,
    val isDirectory: Boolean,
) {
    companion object {
        const val TYPE_LOCAL = "local"
        const val TYPE_SMB = "smb"
        const val TYPE_NFS = "nfs"
        const val TYPE_WEBDAV = "webdav"
    }
}
