/*
 * Holds one saved NFS server entry; absoluteExport joins them as host:/path.
 */
package com.evtalor.tv.media

data class NasConnection(
    val id: String,
    val name: String,
    val host: String,
    val exportPath: String,
    val uid: Int = 0,
    val gid: Int = 0
) {
    val absoluteExport: String get() = "$host:$exportPath"
}
