package com.ralrazo.sharing.sync

import java.util.concurrent.locks.ReentrantLock

/**
 * The serial section shared by the entry points that write a calendar's shared state. Whoever
 * arrives while another caller is inside blocks until it is released.
 */
internal class SyncLock {
    /**
     * Reentrant, so a caller already inside may call withLock again without deadlocking.
     */
    private val lock = ReentrantLock()

    fun <T> withLock(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
