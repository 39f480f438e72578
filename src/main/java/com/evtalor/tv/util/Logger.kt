/*
 * Forwards each log level to Timber's matching call; e passes the throwable first when one is
 * given.
 */
package com.evtalor.tv.util

import timber.log.Timber

/**
 * Thin wrapper on Timber.
 */
object Logger {
    fun v(message: String) = Timber.v(message)
    fun d(message: String) = Timber.d(message)
    fun i(message: String) = Timber.i(message)
    fun w(message: String) = Timber.w(message)

    fun e(message: String, throwable: Throwable? = null) {
        if (throwable != null) Timber.e(throwable, message) else Timber.e(message)
    }
}
