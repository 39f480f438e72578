/*
 * Wraps the LAN scan so that any thrown error yields an empty list.
 */
package com.evtalor.tv.media

/** 扫描局域网内的 NFS 设备；扫描失败时返回空列表。 */
internal suspend fun scanNfsLan(): List<String> =
    try {
        NfsLanScanner.scan()
    } catch (e: Throwable) {
        emptyList()
    }
