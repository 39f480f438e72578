package com.evtalor.tv.media

/** Queries the exports of an NFS host. */
internal suspend fun listNfsExports(address: String) =
    NfsExportsQuery.exports(address)
