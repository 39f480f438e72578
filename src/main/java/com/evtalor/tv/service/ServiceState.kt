/*
 * Closed set of service states; only Error carries data, its message.
 */
package com.evtalor.tv.service

sealed class ServiceState {
    object Stopped : ServiceState()
    object Restarting : ServiceState()
    object Running : ServiceState()
    data class Error(val message: String) : ServiceState()
}
