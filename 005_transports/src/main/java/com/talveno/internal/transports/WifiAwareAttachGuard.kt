package com.talveno.internal.transports

/**
 * Wi-Fi Aware lifecycle guard.
 *
 * Attach is generation-guarded and single-flight: while an attach is pending,
 * further attempts are refused.
 *
 * Invalidation clears the pending attach and makes callbacks of earlier generations stale.
 */
internal class WifiAwareAttachGuard {
    private var generation = 0L
    private var attachPending = false

    /**
     * Returns null while an attach is pending. Otherwise it returns the new generation, which
     * completion must present.
     */
    @Synchronized
    fun tryBeginAttach(): Long? {
        if (attachPending) {
            return null
        }
        attachPending = true
        generation += 1
        return generation
    }

    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation == this.generation

    /**
     * A stale generation is refused: after invalidate moves 1 to 2, completing 1 returns false and
     * leaves the pending flag alone.
     */
    @Synchronized
    fun completeAttach(generation: Long): Boolean {
        if (generation != this.generation) {
            return false
        }
        attachPending = false
        return true
    }

    @Synchronized
    fun invalidate() {
        attachPending = false
        // Bumping the generation makes callbacks from earlier attaches stale.
        generation += 1
    }
}
