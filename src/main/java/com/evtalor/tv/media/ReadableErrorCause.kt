/*
 * Exposes a throwable's cause as a function value; null when absent.
 */
package com.evtalor.tv.media

internal object ReadableErrorCause : (Throwable) -> Throwable? {
    override fun invoke(current: Throwable) = current.cause
}
