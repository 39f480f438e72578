package com.evtalor.tv.service

/**
 * An incoming session brings the streaming UI forward only when it isn't visible and no request
 * was sent for this session yet.
 */
object StreamingUiLaunchPolicy {
    fun shouldRequest(foregroundVisible: Boolean, alreadyLaunched: Boolean): Boolean =
        !foregroundVisible && !alreadyLaunched
}
