/*
 * Exposes a throwable's message as a function value; possibly null.
 */
package com.evtalor.tv.media

internal object ReadableErrorMessage : (Throwable) -> String? {
    override fun invoke(current: Throwable) = current.message
}
