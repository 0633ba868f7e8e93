package com.talveno.internal.transports

/** Tracks publisher Wi-Fi Aware global network lifecycle and pairing-scope refcounts. */
class WifiAwarePublisherGlobalNetworkRegistry<NetworkKey>(
    private val onScopeAdded: (Int) -> Unit,
    private val onScopeRemoved: (Int) -> Unit,
    private val clockMs: () -> Long,
    private val scopeRemovalGraceMs: Long,
    private val schedule: (delayMs: Long, action: () -> Unit) -> Cancellation,
) {
    private data class NetworkState(
        val pendingSinceMs: Long,
        var available: Boolean = false,
        var scopeId: Int? = null,
    )

    private val networks = linkedMapOf<NetworkKey, NetworkState>()
    private val scopeRefCounts = linkedMapOf<Int, Int>()
    private val pendingRemovals = linkedMapOf<Int, Cancellation>()
    private var hasSeenNetwork = false

    /** True iff at least one tracked network is not yet both available and scoped. Before any
     *  network has been reported this defaults to true. */
    @Volatile
    private var pendingSnapshot: Boolean = true

    /** True iff at least one tracked network is available. */
    @Volatile
    private var confirmedSnapshot: Boolean = false

    /** Sticky latch: set true the first time any network reports a non-null scope, never
     *  cleared. */
    @Volatile
    var hasReportedScopeEver: Boolean = false
        private set

    @Synchronized
    fun onAvailable(network: NetworkKey) {
        hasSeenNetwork = true
        networks.getOrPut(network) { NetworkState(pendingSinceMs = clockMs()) }.available = true
        refreshSnapshots()
    }

    @Synchronized
    fun onCapabilities(network: NetworkKey, scopeId: Int?) {
        hasSeenNetwork = true
        val state = networks.getOrPut(network) { NetworkState(pendingSinceMs = clockMs()) }
        // A null or unchanged scope leaves refcounts untouched. Only availability-derived
        // snapshots need refreshing.
        if (scopeId == null || state.scopeId == scopeId) {
            refreshSnapshots()
            return
        }
        // The old scope is released before counting the new one, so a network that switches scopes
        // holds exactly one reference.
        state.scopeId?.let(::releaseScope)
        state.scopeId = scopeId
        val refCount = (scopeRefCounts[scopeId] ?: 0) + 1
        scopeRefCounts[scopeId] = refCount
        if (refCount == 1) {
            // If a deferred removal is pending, cancelling it keeps the scope alive and skips
            // onScopeAdded, because listeners never saw it removed.
            pendingRemovals.remove(scopeId)?.cancel() ?: onScopeAdded(scopeId)
        }
        hasReportedScopeEver = true
        refreshSnapshots()
    }

    @Synchronized
    fun onLost(network: NetworkKey): Boolean {
        val removed = networks.remove(network) ?: return false
        removed.scopeId?.let(::releaseScope)
        refreshSnapshots()
        return true
    }

    fun hasPendingNdp(): Boolean = pendingSnapshot

    fun hasConfirmedNdp(): Boolean = confirmedSnapshot

    @Synchronized
    fun hasScopedNetwork(): Boolean = networks.values.any { it.scopeId != null }

    /** Pending ages measure from when the registry first observed the network, so [nowMs] must be
     *  on the same timeline as [clockMs]. Networks pending for [timeoutMs] or longer are ignored. */
    @Synchronized
    fun oldestPendingNetworkAt(nowMs: Long, timeoutMs: Long): Long? =
        networks.values
            .filterNot { it.available && it.scopeId != null }
            .map { it.pendingSinceMs }
            .filter { nowMs - it < timeoutMs }
            .minOrNull()

    /** A network is publisher-serving only after availability and scope. */
    @Synchronized
    fun isNetworkPending(network: NetworkKey): Boolean =
        networks[network]?.let { !it.available || it.scopeId == null } ?: false

    /** Snapshot of the currently tracked network keys. */
    @Synchronized
    fun activeNetworks(): Set<NetworkKey> = networks.keys.toSet()

    @Synchronized
    fun close() {
        pendingRemovals.values.forEach(Cancellation::cancel)
        pendingRemovals.clear()
        // Every counted scope is reported removed, including those at zero awaiting grace. Their
        // timers are cancelled first so no second removal fires.
        scopeRefCounts.keys.toList().forEach(onScopeRemoved)
        scopeRefCounts.clear()
        networks.clear()
        // Counts as seen so the now-empty registry reports no pending NDP.
        hasSeenNetwork = true
        refreshSnapshots()
    }

    private fun releaseScope(scopeId: Int) {
        val refCount = scopeRefCounts[scopeId] ?: return
        if (refCount > 1) {
            scopeRefCounts[scopeId] = refCount - 1
            return
        }

        // Immediate removal only when every remaining network is available and scoped (also true
        // when none remain). Otherwise removal is deferred.
        val hasCoveringState = networks.values.all { it.available && it.scopeId != null }
        if (hasCoveringState) {
            scopeRefCounts.remove(scopeId)
            onScopeRemoved(scopeId)
            return
        }

        // A pending network may still pick this scope up, so defer removal for the grace period.
        scopeRefCounts[scopeId] = 0
        // A no-op placeholder is stored before scheduling. If the action runs synchronously,
        // expiry removes the entry, so the real cancellation is not stored afterwards.
        pendingRemovals[scopeId] = Cancellation {}
        val cancellation = schedule(scopeRemovalGraceMs) { expireScopeRemoval(scopeId) }
        if (pendingRemovals.containsKey(scopeId)) {
            pendingRemovals[scopeId] = cancellation
        }
    }

    @Synchronized
    private fun expireScopeRemoval(scopeId: Int) {
        if (pendingRemovals.remove(scopeId) == null) return
        // A count of zero means no network took the scope back during the grace period.
        val refCount = scopeRefCounts.remove(scopeId) ?: return
        if (refCount == 0) onScopeRemoved(scopeId)
    }

    private fun refreshSnapshots() {
        pendingSnapshot = if (networks.isEmpty()) {
            // An empty registry reports pending only until a first network has been seen.
            !hasSeenNetwork
        } else {
            networks.values.any { !it.available || it.scopeId == null }
        }
        confirmedSnapshot = networks.values.any { it.available }
    }
}
