/*
 * Tracks Wi-Fi Aware subscriber peers keyed by an announce string, each Peer holding its discovery
 * handle plus the state of at most one outstanding network request. Most mutators take the Peer
 * the caller holds and first compare it with the map entry by identity, so calls made through a
 * Peer that has since been replaced or removed return false or null and change nothing. A newer
 * handle seen while a request is attached is parked in pendingHandle and only takes effect when
 * replaceForReset or cancelNetworkAttempt builds a replacement Peer. Detach and replace hand back
 * the cleared callback and timeout token in a DetachedNetworkRequest for the caller to release,
 * and every change to request state recomputes the volatile snapshot fields read by the NDP query
 * methods.
 */
package com.talveno.internal.transports

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.aware.PeerHandle

internal class WifiAwareSubscriberPeerRegistry {
    /**
     * Fields from callback through networkRequestedAt (except lastMsgId and unavailableCount)
     * describe the current network request and are reset together by clearNetworkRequestState;
     * pendingHandle holds a newer discovered handle while a callback is attached.
     */
    internal class Peer(internal var handle: PeerHandle) {
        internal var callback: ConnectivityManager.NetworkCallback? = null
        /**
         * lastMsgId, unavailableCount, negotiatedCipher and cipherAttempted are copied to the
         * replacement only when replaceForReset keeps the same handle.
         */
        internal var lastMsgId: Int? = null
        internal var available = false
        internal var capabilities: NetworkCapabilities? = null
        internal var unavailableCount = 0
        internal var negotiatedCipher = 0
        internal var cipherAttempted = false
        internal var ndpTimeoutToken: Any? = null
        internal var networkRequestedAt: Long? = null
        internal var networkAttemptId: ULong? = null
        internal var pendingHandle: PeerHandle? = null
        /**
         * Both deferred attempt ids survive putNewPeer replacement and a non-promoting reset, and
         * are cleared only by the take methods or a matching cancelNetworkAttempt.
         */
        internal var deferredConnectAttemptId: ULong? = null
        internal var deferredFailureAttemptId: ULong? = null
    }

    /**
     * Values captured before the peer's request state is cleared; any of them may be null when no
     * request was attached.
     */
    internal class DetachedNetworkRequest(
        internal val callback: ConnectivityManager.NetworkCallback?,
        internal val timeoutToken: Any?,
        internal val attemptId: ULong?,
        internal val wasAvailable: Boolean,
    )

    /**
     * Null is returned instead of this object when neither a deferred id nor the active attempt
     * matched.
     */
    internal class CancelAttemptResult(
        internal val clearedDeferredState: Boolean,
        internal val detachedRequest: DetachedNetworkRequest?,
        internal val promotedPeer: Peer?,
    )

    /**
     * promotedPendingHandle tells whether replacement was built from a different, newly discovered
     * handle with fresh state.
     */
    internal class ResetResult(
        internal val replacement: Peer,
        internal val detachedRequest: DetachedNetworkRequest,
        internal val promotedPendingHandle: Boolean,
    )

    /**
     * Holds at most one Peer per announce; callers keep Peer references and pass them back, so map
     * identity is what marks a Peer as current.
     */
    private val peers = mutableMapOf<String, Peer>()

    /**
     * These four fields are written only by refreshSnapshots and let the query methods answer
     * without iterating peers.
     */
    @Volatile
    private var pendingNdpSnapshot = false

    @Volatile
    private var pendingNdpCountSnapshot = 0

    @Volatile
    private var availableNdpSnapshot = false

    @Volatile
    private var oldestPendingNdpAtSnapshot: Long? = null

    /**
     * keys and entries are live views of the map, not copies, so later puts and removals show
     * through them.
     */
    internal val keys: Set<String>
        get() = peers.keys

    internal val entries: Set<Map.Entry<String, Peer>>
        get() = peers.entries

    internal fun get(announce: String): Peer? {
        return peers[announce]
    }

    internal fun isCurrentPeer(announce: String, peer: Peer): Boolean {
        return peers[announce] === peer
    }

    /**
     * Records the handle only while the peer is current and a request is attached; returns true
     * even when handle equals the current one and nothing is stored.
     */
    internal fun rememberLatestDiscoveredHandle(
        announce: String,
        peer: Peer,
        handle: PeerHandle,
    ): Boolean {
        val current = peers[announce] ?: return false
        if (current !== peer || current.callback == null) {
            return false
        }
        if (handle != current.handle) {
            current.pendingHandle = handle
        }
        return true
    }

    internal fun hasPendingHandle(
        announce: String,
        peer: Peer,
    ): Boolean {
        return isCurrentPeer(announce, peer) && peer.pendingHandle != null
    }

    /**
     * Also true when no entry exists for announce, because a missing peer yields a null callback.
     */
    internal fun shouldPreserveOnRustDisconnect(
        announce: String,
        roleNegotiationPending: Boolean,
    ): Boolean {
        return roleNegotiationPending && peers[announce]?.callback == null
    }

    /**
     * Clears only if the stored pendingHandle still equals handle, so a newer handle recorded
     * after the caller read it is kept.
     */
    internal fun clearPendingHandle(
        announce: String,
        peer: Peer,
        handle: PeerHandle,
    ): Boolean {
        val current = peers[announce] ?: return false
        if (current !== peer || current.pendingHandle != handle) {
            return false
        }
        current.pendingHandle = null
        return true
    }

    /**
     * With a callback attached the entry is kept and null returned; otherwise a fresh Peer
     * replaces it, e.g. an existing entry with deferredConnectAttemptId 7 yields a replacement
     * carrying 7 but no other state.
     */
    internal fun putNewPeer(
        announce: String,
        handle: PeerHandle,
    ): Peer? {
        val existing = peers[announce]
        if (existing?.callback != null) {
            rememberLatestDiscoveredHandle(announce, existing, handle)
            return null
        }
        val deferredConnect = existing?.deferredConnectAttemptId
        val deferredFailure = existing?.deferredFailureAttemptId
        // Clearing the old Peer's request state means any holder of it sees no callback.
        existing?.let(::clearNetworkRequestState)
        existing?.pendingHandle = null
        val replacement = Peer(handle).apply {
            deferredConnectAttemptId = deferredConnect
            deferredFailureAttemptId = deferredFailure
        }
        peers[announce] = replacement
        refreshSnapshots()
        return replacement
    }

    /**
     * Refuses a stale peer or one that already has a callback, so each Peer carries at most one
     * request; a null requestedAtMs still counts as pending but is ignored by oldestPendingNdpAt.
     */
    internal fun registerNetworkRequest(
        announce: String,
        peer: Peer,
        callback: ConnectivityManager.NetworkCallback,
        timeoutToken: Any,
        attemptId: ULong,
        requestedAtMs: Long? = null,
    ): Boolean {
        if (peers[announce] !== peer || peer.callback != null) {
            return false
        }
        peer.apply {
            available = false
            capabilities = null
            this.callback = callback
            ndpTimeoutToken = timeoutToken
            networkAttemptId = attemptId
            networkRequestedAt = requestedAtMs
        }
        refreshSnapshots()
        return true
    }

    internal fun deferConnect(
        announce: String,
        peer: Peer,
        attemptId: ULong,
    ): Boolean {
        if (!isCurrentPeer(announce, peer)) {
            return false
        }
        peer.deferredConnectAttemptId = attemptId
        return true
    }

    internal fun deferFailure(
        announce: String,
        peer: Peer,
        attemptId: ULong,
    ): Boolean {
        if (!isCurrentPeer(announce, peer)) {
            return false
        }
        peer.deferredFailureAttemptId = attemptId
        return true
    }

    /**
     * Read-and-clear, so each deferred id is handed out at most once; returns null for a stale
     * peer or when nothing is deferred.
     */
    internal fun takeDeferredConnectAttempt(
        announce: String,
        peer: Peer,
    ): ULong? {
        if (!isCurrentPeer(announce, peer)) {
            return null
        }
        val attemptId = peer.deferredConnectAttemptId
        peer.deferredConnectAttemptId = null
        return attemptId
    }

    internal fun takeDeferredFailureAttempt(
        announce: String,
        peer: Peer,
    ): ULong? {
        if (!isCurrentPeer(announce, peer)) {
            return null
        }
        val attemptId = peer.deferredFailureAttemptId
        peer.deferredFailureAttemptId = null
        return attemptId
    }

    internal fun isCurrentNetworkRequest(
        announce: String,
        peer: Peer,
        callback: ConnectivityManager.NetworkCallback,
    ): Boolean {
        return isCurrentPeer(announce, peer) && peer.callback === callback
    }

    /**
     * Checks only the attempt id on whichever Peer is current, not the identity of any Peer the
     * caller holds.
     */
    internal fun isCurrentNetworkAttempt(
        announce: String,
        attemptId: ULong,
    ): Boolean {
        return peers[announce]?.networkAttemptId == attemptId
    }

    /**
     * Does not refresh snapshots because capabilities are not part of them.
     */
    internal fun setCapabilities(
        announce: String,
        peer: Peer,
        callback: ConnectivityManager.NetworkCallback,
        capabilities: NetworkCapabilities,
    ): Boolean {
        if (!isCurrentNetworkRequest(announce, peer, callback)) {
            return false
        }
        peer.capabilities = capabilities
        return true
    }

    internal fun markAvailable(
        announce: String,
        peer: Peer,
        callback: ConnectivityManager.NetworkCallback,
    ): Boolean {
        if (!isCurrentNetworkRequest(announce, peer, callback)) {
            return false
        }
        peer.available = true
        refreshSnapshots()
        return true
    }

    /**
     * Leaves the callback attached; a second call for the same request returns null.
     */
    internal fun takeTimeoutToken(
        announce: String,
        peer: Peer,
        callback: ConnectivityManager.NetworkCallback,
    ): Any? {
        if (!isCurrentNetworkRequest(announce, peer, callback)) {
            return null
        }
        val token = peer.ndpTimeoutToken
        peer.ndpTimeoutToken = null
        return token
    }

    /**
     * Keeps the Peer in the map with its handle and pendingHandle, clearing only request state;
     * works even when no callback is attached.
     */
    internal fun detachNetworkRequest(
        announce: String,
        peer: Peer,
    ): DetachedNetworkRequest? {
        if (peers[announce] !== peer) {
            return null
        }
        val detached =
            DetachedNetworkRequest(
                callback = peer.callback,
                timeoutToken = peer.ndpTimeoutToken,
                attemptId = peer.networkAttemptId,
                wasAvailable = peer.available,
            )
        clearNetworkRequestState(peer)
        refreshSnapshots()
        return detached
    }

    /**
     * Example: attempt 5 active with a different pendingHandle gives a new Peer built from that
     * handle as promotedPeer plus the detached request; without such a handle the request is
     * detached in place and promotedPeer stays null.
     */
    internal fun cancelNetworkAttempt(
        announce: String,
        attemptId: ULong,
    ): CancelAttemptResult? {
        val peer = peers[announce] ?: return null
        var clearedDeferredState = false
        peer.deferredConnectAttemptId?.let {
            if (it == attemptId) {
                peer.deferredConnectAttemptId = null
                clearedDeferredState = true
            }
        }
        peer.deferredFailureAttemptId?.let {
            if (it == attemptId) {
                peer.deferredFailureAttemptId = null
                clearedDeferredState = true
            }
        }
        var promotedPeer: Peer? = null
        val detachedRequest =
            if (peer.networkAttemptId == attemptId) {
                if (peer.pendingHandle != null && peer.pendingHandle != peer.handle) {
                    // requireNotNull holds because peer was just read from the map, and check
                    // holds because of the pendingHandle comparison above.
                    requireNotNull(replaceForReset(announce, peer)).let { reset ->
                        check(reset.promotedPendingHandle)
                        promotedPeer = reset.replacement
                        reset.detachedRequest
                    }
                } else {
                    detachNetworkRequest(announce, peer)
                }
            } else {
                null
            }
        if (!clearedDeferredState && detachedRequest == null) {
            return null
        }
        return CancelAttemptResult(
            clearedDeferredState = clearedDeferredState,
            detachedRequest = detachedRequest,
            promotedPeer = promotedPeer,
        )
    }

    /**
     * Old peer's request state and pendingHandle are cleared after the replacement is built, so
     * callbacks still holding it fail identity checks.
     */
    internal fun replaceForReset(
        announce: String,
        peer: Peer,
    ): ResetResult? {
        if (peers[announce] !== peer) {
            return null
        }
        val detached =
            DetachedNetworkRequest(
                callback = peer.callback,
                timeoutToken = peer.ndpTimeoutToken,
                attemptId = peer.networkAttemptId,
                wasAvailable = peer.available,
            )
        // True only when pendingHandle is set and differs from handle; a null or equal
        // pendingHandle gives false and state is carried over.
        val promotedPendingHandle = peer.pendingHandle?.let { it != peer.handle } == true
        val replacement =
            Peer(peer.pendingHandle ?: peer.handle).apply {
                if (promotedPendingHandle) {
                    // A newly discovered handle starts with fresh state;
                    // otherwise the previous peer's state is carried over.
                    unavailableCount = 0
                } else {
                    lastMsgId = peer.lastMsgId
                    unavailableCount = peer.unavailableCount
                    negotiatedCipher = peer.negotiatedCipher
                    cipherAttempted = peer.cipherAttempted
                    deferredConnectAttemptId = peer.deferredConnectAttemptId
                    deferredFailureAttemptId = peer.deferredFailureAttemptId
                }
            }
        clearNetworkRequestState(peer)
        peer.pendingHandle = null
        peers[announce] = replacement
        refreshSnapshots()
        return ResetResult(
            replacement = replacement,
            detachedRequest = detached,
            promotedPendingHandle = promotedPendingHandle,
        )
    }

    /**
     * The check throws IllegalStateException while a callback is attached, so callers must detach
     * the request first.
     */
    internal fun remove(
        announce: String,
        peer: Peer,
    ): Peer? {
        if (!isCurrentPeer(announce, peer)) {
            return null
        }
        check(peer.callback == null) {
            "Cannot remove subscriber peer $announce while a network callback is attached"
        }
        val removed = peers.remove(announce)
        removed?.let(::clearNetworkRequestState)
        removed?.pendingHandle = null
        refreshSnapshots()
        return removed
    }

    /**
     * The check runs before any mutation, so a failed clear leaves every peer untouched.
     */
    internal fun clear() {
        check(peers.values.all { it.callback == null }) {
            "Cannot clear subscriber peers while network callbacks are attached"
        }
        peers.values.forEach {
            clearNetworkRequestState(it)
            it.pendingHandle = null
        }
        peers.clear()
        refreshSnapshots()
    }

    internal fun hasPendingNdp(): Boolean {
        return pendingNdpSnapshot
    }

    internal fun pendingNdpCount(): Int {
        return pendingNdpCountSnapshot
    }

    internal fun hasAvailableNdp(): Boolean {
        return availableNdpSnapshot
    }

    internal fun oldestPendingNdpAt(): Long? {
        return oldestPendingNdpAtSnapshot
    }

    private fun clearNetworkRequestState(peer: Peer) {
        peer.callback = null
        peer.available = false
        peer.capabilities = null
        peer.ndpTimeoutToken = null
        peer.networkAttemptId = null
        peer.networkRequestedAt = null
    }

    /**
     * Pending means a callback is attached but not yet available; e.g. A (callback, requested
     * 100), B (callback, no time) and C (available) give count 2, pending true, available true,
     * oldest 100.
     */
    private fun refreshSnapshots() {
        val pending = peers.values.filter { it.callback != null && !it.available }
        pendingNdpSnapshot = pending.isNotEmpty()
        pendingNdpCountSnapshot = pending.size
        availableNdpSnapshot = peers.values.any { it.available }
        oldestPendingNdpAtSnapshot = pending.mapNotNull { it.networkRequestedAt }.minOrNull()
    }
}
