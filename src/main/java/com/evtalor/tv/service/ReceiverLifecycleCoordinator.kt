/*
 * Runs suspending blocks one at a time behind one non-reentrant mutex, so a block must not call
 * run itself.
 */
package com.evtalor.tv.service

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReceiverLifecycleCoordinator {
    private val mutex = Mutex()

    suspend fun run(block: suspend () -> Unit) {
        mutex.withLock {
            block()
        }
    }
}
