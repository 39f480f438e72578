package com.evtalor.tv.media

/** 扫描局域网内的 NFS 设备；扫描失败时返回空列表。 */
private suspend fun scanNfsLan(): List<DiscoveredDevice> =
    try {
        // Any Throwable from the scan is caught, so a failed scan looks the same as finding no
        // devices.
        NfsLanScanner.scan()
    } catch (e: Throwable) {
        emptyList()
    }
