package com.talveno.internal.util

// Wrapper around `synchronized`
internal class MutexLock {

    // Inline so that the synchronized block is emitted at the call site
    inline fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}
