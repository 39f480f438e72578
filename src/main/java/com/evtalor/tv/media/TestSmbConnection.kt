/*
 * Delegates the test to a new SmbMediaClient, and any exception from it reaches the caller.
 */
package com.evtalor.tv.media

/** 用给定凭据测试所选的 SMB 连接。 */
internal suspend fun testSmbConnection(selected: SmbConnection, credential: String) {
    SmbMediaClient().test(selected, credential)
}
