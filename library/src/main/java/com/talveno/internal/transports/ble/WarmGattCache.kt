package com.talveno.internal.transports.ble

import java.util.concurrent.ConcurrentHashMap

/**
 * The small, pure bookkeeping core of the warm-GATT-cache reconnect feature: which peers have an
 * open GATT held warm so a later reconnect can reuse it, how many such GATTs we're willing to keep
 * open at once, and the "invalidate this entry so the next reconnect takes the full path instead"
 * flag.
 *
 * Three independent bits of state live here:
 *
 * - [offerOnDisconnect] decides what to do with a GATT whose link just dropped
 *   (promote it into the warm cache if it's a known, clean, non-invalidated connection -- or close
 *   it immediately if not) and enforces the [maxEntries] cap by closing the oldest warm GATT when
 *   the cache grows past it.
 * - [takeForReconnect] decides what to do when a new connect is about to happen for an address --
 *   discard (and close) the warm GATT if it was invalidated since the last cycle, or hand ownership
 *   to the caller so it can attempt the warm-reconnect path.
 * - [invalidate] flags an address so the next [takeForReconnect] call for it forces the full
 *   path.
 *
 * Generic over the GATT handle type [G], with no Android coupling, so the eviction and
 * ownership-transfer rules can be tested in isolation.
 */
internal class WarmGattCache<G : Any>(
    private val maxEntries: Int,
    /** GATT-close seam, called for every GATT this cache discards. */
    private val closeGatt: (G) -> Unit,
    /**
     * Diagnostic-log seam. Messages are only emitted when an eviction actually happens or an
     * invalidated entry is actually discarded; a successful warm-reconnect hit emits nothing here.
     */
    private val log: (String) -> Unit = {},
) {
    // Insertion order is the eviction order: the first entry is the oldest. Putting an address
    // that is already present does not move it, so it keeps its original place.
    private val warm = LinkedHashMap<String, G>()
    // This is a concurrent set because invalidate and isInvalidated are not synchronized and may
    // run alongside the synchronized methods.
    private val invalidated = ConcurrentHashMap.newKeySet<String>()

    /**
     * Flags [address]'s cache entry invalid: the next [takeForReconnect] for it will discard any
     * warm GATT (closing it) and force the full path instead.
     */
    fun invalidate(address: String) {
        invalidated.add(address)
    }

    /**
     * Decides what to do with [gatt] -- the GATT for [address] whose link just dropped.
     *
     * Returns `true` iff the GATT was promoted into the warm cache (a later reconnect for the same
     * address may reuse it); `false` if it was closed immediately instead (and any previously cached
     * GATT for the same address closed with it) -- either [isKnownGatt] is false, the disconnect was
     * an error ([wasError]), or [address] was [invalidate]d since the last cycle. Either way the
     * address's invalidation flag is consumed.
     *
     * When promoting, enforces [maxEntries]: while the cache is larger than the cap, the oldest
     * warm GATT is evicted (closed). Logs every eviction via [log].
     */
    @Synchronized
    fun offerOnDisconnect(address: String, gatt: G, isKnownGatt: Boolean, wasError: Boolean): Boolean {
        // The flag is removed whatever the outcome, so an invalidation covers one disconnect or
        // reconnect cycle only.
        val wasInvalidated = invalidated.remove(address)

        val keep = isKnownGatt && !wasError && !wasInvalidated
        if (keep) {
            val previous = warm.put(address, gatt)
            if (previous != null && previous !== gatt) closeGatt(previous)
            // For example, with a cap of 2, entries A and B, and C offered, A is closed and B and
            // C stay.
            while (warm.size > maxEntries) {
                val oldest = warm.entries.iterator().next()
                // The entry is removed before closeGatt runs, so the map no longer holds it even
                // if closeGatt throws.
                warm.remove(oldest.key)
                log("Evicting warm GATT ${oldest.key} (cache cap $maxEntries reached)")
                closeGatt(oldest.value)
            }
            return true
        }

        // Any cached gatt for this address is stale relative to the disconnect that just fired --
        // close it too. `gatt` itself is closed directly, since a gatt we chose not to keep may never
        // have been cached in the first place.
        warm.remove(address)?.let(closeGatt)
        closeGatt(gatt)
        return false
    }

    /**
     * Decides what to do when a (re)connect is about to be initiated to [address]. Returns the warm
     * GATT to attempt the warm-reconnect path with, or null if the caller must take the full path
     * instead:
     *
     * - no warm GATT cached for [address] -> null (caller takes the full path as usual).
     * - a warm GATT *was* cached but [address] was [invalidate]d since it was cached -> the cached
     *   GATT is closed and removed right now, and null is returned (caller takes the full path,
     *   exactly as if there had never been a cached GATT at all).
     * - otherwise -> the cached GATT is removed from the cache and returned to the caller, which
     *   owns it from here; this class no longer tracks it.
     */
    @Synchronized
    fun takeForReconnect(address: String): G? {
        // The flag is consumed even when nothing is cached, so an invalidate with no warm entry is
        // spent by this call.
        val wasInvalidated = invalidated.remove(address)
        val warmGatt = warm.remove(address) ?: return null

        if (wasInvalidated) {
            log("Discarding warm GATT for $address; cache invalidated, forcing fresh discovery")
            closeGatt(warmGatt)
            return null
        }

        // The caller now owns this GATT and must close it; clear() will not reach it.
        return warmGatt
    }

    /** Closes and forgets every cached warm GATT and clears the invalidation set. */
    @Synchronized
    fun clear() {
        for (gatt in warm.values) {
            closeGatt(gatt)
        }
        warm.clear()
        invalidated.clear()
    }

    @Synchronized
    fun warmAddresses(): List<String> = warm.keys.toList()

    // This reads the concurrent set without the lock, so the answer may change straight away.
    fun isInvalidated(address: String): Boolean = invalidated.contains(address)
}
