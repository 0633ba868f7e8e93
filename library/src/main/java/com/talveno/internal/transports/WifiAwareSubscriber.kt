/*
 * Runs the subscribing side of Wi-Fi Aware discovery and the data path that follows it. It
 * subscribes to the service named by hashedAppName and takes a peer announce from each matching
 * advertisement. It then negotiates roles by repeatedly sending let_me_connect messages until a
 * connect_ok carrying the current term arrives. Once a peer is a Client, connect() asks
 * ConnectivityManager for a Wi-Fi Aware network, and SubscriberNetworkCallback turns that network
 * into a scoped IPv6 host and port reported to the platform. discoveredPeers, keyed by announce,
 * is the shared state: discovery callbacks add and remove entries, connect and resetPeer swap
 * callbacks and timeout tokens, and network callbacks read it back. setup() must run first, since
 * discoverySession only exists after onSubscribeStarted.
 */
package com.talveno.internal.transports

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareDataPathSecurityConfig
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.SystemClock

import androidx.annotation.RequiresApi

import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom

/**
 * Callers must be on API 29 or newer; the cipher-aware paths in connect() and the election task
 * also check for TIRAMISU at runtime before using newer builders.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class WifiAwareSubscriber(
    val context: Context,
    private val hashedAppName: String,
    private val localAnnounce: String,
    val platform: WifiAwarePlatform,
    internal val backgroundHandler: Handler,
) {
    companion object {
        private const val TAG = "WifiAwareSubscriber"
        /**
         * onUnavailable compares with a strict greater-than, so the first two consecutive failures
         * only reset the peer and the third (count 3 > 2) drops it to force re-discovery.
         */
        private const val MAX_UNAVAILABLE_RETRIES = 2
    }

    /**
     * Identity-only Handler token that close() passes to removeCallbacksAndMessages; Handler
     * matches tokens by reference, so only messages posted with this exact object are removed.
     */
    private var subscriberToken = Object()
    /**
     * Created in setup() before subscribing; onSessionConfigFailed stops early when it is still
     * null.
     */
    private var discovery: SubscriberDiscoveryCallback? = null
    /**
     * Null until onSubscribeStarted delivers the session, and set back to null by close().
     * connect() returns without a request while it is null, and election sends are skipped through
     * the safe call.
     */
    internal var discoverySession: DiscoverySession? = null
    private val connMgr: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * An advertisement must start with this prefix, and the remainder is taken as the peer's
     * announce. For example, with hashedAppName "h1" the prefix ends in "h1_", and an
     * advertisement of that prefix followed by "XYZ" yields announce "XYZ".
     */
    private val searchingPrefix = "ditto${hashedAppName}_"
    /**
     * Incremented once per election message. The id is stored in DiscoveredPeer.lastMsgId so the
     * send-result callbacks can map it back to a peer.
     */
    internal var msgIdCounter = 0
    /**
     * Concurrent map because it is iterated by the error tracker's lambda, by close() and by id
     * and handle lookups while entries are being replaced or removed.
     */
    private val discoveredPeers = ConcurrentHashMap<String, DiscoveredPeer>()
    /**
     * The error window is platform.recentErrorDurationMs, measured on elapsedRealtime, which keeps
     * counting through deep sleep and ignores wall-clock changes. The activity lambda is true when
     * any discovered peer has an available data path or the platform reports active connections.
     */
    internal val errorTracker =
        RecentErrorTracker(
            recentErrorDurationMs = platform.recentErrorDurationMs,
            timeSource = { SystemClock.elapsedRealtime() },
            suppressedBy = {
                "active peers or connections".takeIf { discoveredPeers.values.any { it.available } || platform.hasActiveConnections() }
            },
        )

    init {
        InternalDittoLog.d(TAG, "Init")
    }

    /**
     * Subscribes with only a service name, and all discovery callbacks run on backgroundHandler.
     * The session arrives later through onSubscribeStarted, so connect() cannot succeed until that
     * callback has fired.
     */
    @SuppressLint("MissingPermission")
    fun setup(awareSession: WifiAwareSession) {
        val config =
            SubscribeConfig
                .Builder()
                .setServiceName(hashedAppName)
                .build()

        InternalDittoLog.v(TAG, "SubscribeConfig: serviceName=$hashedAppName, localAnnounce=$localAnnounce")

        // Assigned before subscribe() so the non-null assertion on the next call cannot fail.
        discovery = SubscriberDiscoveryCallback(localAnnounce)

        try {
            awareSession.subscribe(config, discovery!!, backgroundHandler)
            InternalDittoLog.d(TAG, "Setup done")
        } catch (e: SecurityException) {
            InternalDittoLog.e(
                TAG,
                "SecurityException when attempting to subscribe to WiFi Aware session. " +
                    "A required permission is missing from the app manifest or has been denied. " +
                    "WiFi Aware will be disabled. Please check your AndroidManifest.xml or disable" +
                    " WiFi Aware in DittoTransportConfig. <https://docs.vendor.example/link/android-permissions>",
                e,
            )
            // The SecurityException is rethrown after logging, so the caller sees the failure even
            // though discovery has already been assigned.
            throw e
        }
    }

    /**
     * Order matters: each peer is reported gone and reset while it is still in the map, because
     * resetPeer looks entries up there to cancel their NDP timeouts and unregister their
     * callbacks. Only then is the map cleared and the session closed.
     */
    fun close() {
        InternalDittoLog.w(TAG, "close() discoveredPeers=${discoveredPeers.keys}, discoverySession=${discoverySession != null}")

        backgroundHandler.removeCallbacksAndMessages(subscriberToken)

        // resetPeer writes a fresh entry under the same key during this iteration, which
        // ConcurrentHashMap iteration tolerates. clear() then drops every entry afterwards.
        discoveredPeers.forEach { (announce, _) ->
            platform.handler?.post {
                platform.clientPeerDisappeared(announce)
            }
            resetPeer(announce)
        }
        discoveredPeers.clear()
        // A failure to close is only logged, so the session reference is still cleared and the
        // Offline state is still reported.
        try {
            discoverySession?.close()
        } catch (e: Exception) {
            InternalDittoLog.e(TAG, "Exception while closing discoverySession")
            InternalDittoLog.e(TAG, e)
        }
        discoverySession = null

        platform.handler?.post {
            platform.clientScanningStateChanged(OnlineState.Offline, TransportCondition.Ok)
        }
    }

    /**
     * Requests a data path to an announced peer: it resets any leftover request, checks for a free
     * slot, picks a cipher, builds the specifier, registers the network callback and arms a 5
     * second timeout. Failing early returns post clientNetworkDidNotCreate only in the no-slot
     * case.
     */
    fun connect(announce: String) {
        InternalDittoLog.d(TAG, "connect($announce)")

        // A callback still present here means an earlier request never resolved or timed out
        // cleanly, so clearing it is counted as an error.
        if (resetPeer(announce)) {
            recordErrorEvent()
            InternalDittoLog.w(
                TAG,
                "Cleared stale callback for peer on connect() — previous network request timed out.",
            )
        }

        // Gate on a free data path slot
        if (!platform.canCreateDataPath()) {
            InternalDittoLog.w(
                TAG,
                "Cannot connect to $announce - no available data paths. ${platform.dataPathUsage}",
            )
            // A slot shortage is counted as an error only when no publisher-side NDP is pending,
            // since a pending publisher NDP accounts for the busy slot.
            if (!platform.hasPendingPublisherNdp()) {
                recordErrorEvent()
            }
            platform.handler?.post {
                platform.clientNetworkDidNotCreate(announce)
            }
            return
        }

        val discoverySession =
            this.discoverySession ?: run {
                InternalDittoLog.w(TAG, "discovery session null")
                return
            }

        // The entry must already exist from startRoleNegotiation; connecting to an announce that
        // was never discovered is logged and ignored.
        var peer = discoveredPeers[announce]
        if (peer == null) {
            InternalDittoLog.e(TAG, "Unexpected peer announce received $announce")
            return
        }

        // Use negotiated cipher if available
        val useNdpCipher =
            if (!platform.isPeerLegacyCipher(announce)) {
                discoveredPeers[announce]?.negotiatedCipher ?: 0
            } else {
                0
            }
        // An explicit security config is built only when the cipher is non-zero and the device is
        // on API 33 or newer. For example, cipher 2 on API 33 uses the data-path security config
        // with suite 2, while cipher 2 on API 31, or cipher 0 anywhere, uses the passphrase-only
        // builder.
        val networkSpecifier =
            if (useNdpCipher != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val securityConfig =
                    WifiAwareDataPathSecurityConfig
                        .Builder(useNdpCipher)
                        .setPskPassphrase("dittoditto")
                        .build()
                WifiAwareNetworkSpecifier
                    .Builder(discoverySession, peer.handle)
                    .setDataPathSecurityConfig(securityConfig)
                    .build()
            } else {
                WifiAwareNetworkSpecifier
                    .Builder(discoverySession, peer.handle)
                    .setPskPassphrase("dittoditto")
                    .build()
            }

        val myNetworkRequest =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                .setNetworkSpecifier(networkSpecifier)
                .build()

        InternalDittoLog.v(
            TAG,
            "Subscriber requestNetwork: announce=$announce, " +
                "peerHandle=${peer.handle}, cipher=$useNdpCipher, networkSpecifier=$networkSpecifier",
        )
        val callback = SubscriberNetworkCallback(peer, announce)

        // resetPeer at the top of connect() already cleared any callback, so this branch only runs
        // if another callback was attached in between.
        if (peer.callback != null) {
            InternalDittoLog.e(
                TAG,
                "Callback already exited for peer -- shouldn't happen." +
                    " May be a sign of unintended race condition.",
            )
            resetPeer(announce)
        }

        peer.callback = callback
        InternalDittoLog.i(TAG, "Requesting network (announce: $announce, handle: ${peer.handle})")

        // A fresh token per request lets onAvailable, onUnavailable and resetPeer cancel this
        // request's timeout without touching other posted work.
        val ndpTimeoutToken = Object()
        peer.ndpTimeoutToken = ndpTimeoutToken
        // If requestNetwork throws, resetPeer clears the callback and token so the peer looks idle
        // again. No clientNetworkDidNotCreate is posted in this case.
        try {
            connMgr.requestNetwork(myNetworkRequest, callback, backgroundHandler)
        } catch (e: Exception) {
            InternalDittoLog.e(
                TAG,
                "Caught an exception when requesting a network, could indicate a leak in registered callbacks.",
            )
            InternalDittoLog.e(TAG, e)
            resetPeer(announce)
            return
        }

        // Five seconds after the request, a peer that still holds a callback but is not available
        // is treated as hung. Its slot is released, an error is recorded and the platform is told
        // the network was not created. onAvailable, onUnavailable and resetPeer cancel this
        // runnable through the token.
        backgroundHandler.postDelayed(
            {
                // If the entry was removed in the meantime, for example by onServiceLost, nothing
                // is done.
                val currentPeer = discoveredPeers[announce] ?: return@postDelayed
                if (currentPeer.callback != null && !currentPeer.available) {
                    InternalDittoLog.w(
                        TAG,
                        "Subscriber NDP timed out for $announce — releasing hung slot",
                    )
                    resetPeer(announce)
                    recordErrorEvent()
                    platform.handler?.post {
                        platform.clientNetworkDidNotCreate(announce)
                    }
                }
            },
            ndpTimeoutToken,
            5000L,
        )
    }

    /**
     * Clears the election state of a peer and unregisters its network callback, if any.
     * The [DiscoveredPeer] entry itself is left in place.
     *
     * @return true if a callback was unregistered
     */
    private fun cleanupPeer(announce: String): Boolean {
        val peer =
            discoveredPeers[announce] ?: run {
                InternalDittoLog.v(TAG, "cleanupPeer($announce): peer not in discoveredPeers, nothing to clean")
                return false
            }

        // Election state is cleared even when there is no callback to unregister. Unlike
        // resetPeer, this neither cancels the NDP timeout nor replaces the entry; every caller in
        // this class removes the entry right afterwards.
        platform.clearNodeElectState(announce)

        val callback =
            peer.callback ?: run {
                InternalDittoLog.v(TAG, "cleanupPeer($announce): no active callback, cleared election state only")
                return false
            }

        InternalDittoLog.d(TAG, "cleanupPeer($announce): clearing callback")

        try {
            // An unregister failure is only logged, and the method still returns true because a
            // callback had been attached.
            connMgr.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            InternalDittoLog.w(
                TAG,
                "Caught an exception when unregister a network, could indicate a leak in registered callbacks.",
            )
            InternalDittoLog.w(TAG, e)
        }
        return true
    }

    /**
     * Resets a peer: cancels its pending NDP timeout, clears its election state, replaces the
     * entry with a fresh [DiscoveredPeer] that keeps the handle, unavailable count and negotiated
     * cipher, and unregisters the previous network callback, if any.
     *
     * @return true if a callback was unregistered
     */
    fun resetPeer(announce: String): Boolean {
        InternalDittoLog.d(TAG, "resetPeer($announce)")
        val peer =
            discoveredPeers[announce] ?: run {
                InternalDittoLog.v(TAG, "resetPeer($announce): peer not in discoveredPeers")
                return false
            }

        val callback = peer.callback
        // Cancelled first so the timeout cannot fire against the fresh entry installed below.
        peer.ndpTimeoutToken?.let { backgroundHandler.removeCallbacksAndMessages(it) }
        platform.clearNodeElectState(announce)

        // The fresh entry keeps only the handle, unavailableCount and negotiatedCipher, so
        // consecutive onUnavailable failures keep adding up across resets and connect() still uses
        // the negotiated cipher. callback, lastMsgId, available, capabilities, cipherAttempted and
        // the timeout token all return to their defaults.
        val newPeer = DiscoveredPeer(peer.handle)
        newPeer.unavailableCount = peer.unavailableCount
        newPeer.negotiatedCipher = peer.negotiatedCipher
        discoveredPeers[announce] = newPeer

        var needToUnregister = false
        if (null != callback) {
            InternalDittoLog.d(TAG, "resetPeer($announce): clearing callback for $announce")
            needToUnregister = true
            try {
                connMgr.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                InternalDittoLog.w(
                    TAG,
                    "Caught an exception when unregister a network, could indicate a leak in registered callbacks.",
                )
                InternalDittoLog.w(TAG, e)
            }
        }
        return needToUnregister
    }

    // Rolling recent error event tracking
    fun recordErrorEvent(num: Int = 1) = errorTracker.recordErrorEvent(num)

    fun errorCount() = errorTracker.errorCount()

    fun resetErrorCount() = errorTracker.resetErrorCount()

    /**
     * Matches the condition the NDP timeout checks: a request is outstanding but onAvailable has
     * not yet fired.
     */
    fun hasPendingNdp(): Boolean = discoveredPeers.values.any { it.callback != null && !it.available }

    /**
     * Per-announce state for one discovered peer, replaced as a whole by resetPeer and removed
     * when the peer is lost.
     */
    class DiscoveredPeer {
        var handle: PeerHandle

        constructor(handle: PeerHandle) {
            this.handle = handle
        }

        var callback: NetworkCallback? = null
        /**
         * Holds only the latest election message id, so a send failure for an older id maps to no
         * peer.
         */
        var lastMsgId: Int? = null
        /**
         * Set only by onAvailable; tryConnect and the NDP timeout both depend on it.
         */
        var available = false
        /**
         * Stored only from validated capability updates; tryConnect waits until it is set.
         */
        var capabilities: NetworkCapabilities? = null
        /**
         * Consecutive onUnavailable results for this handle. It is reset by onAvailable and by a
         * handle change in startRoleNegotiation.
         */
        var unavailableCount = 0
        /**
         * 0 means no cipher. It is otherwise 1 or 2, taken from connect_ok and used by connect().
         */
        var negotiatedCipher: Int = 0
        /**
         * Set when an election message advertised cipher suites and cleared when a matching
         * connect_ok is accepted. If it is still set at the next election round, the peer is
         * marked as legacy.
         */
        var cipherAttempted: Boolean = false
        var ndpTimeoutToken: Object? = null
    }

    /**
     * Receives discovery events for the subscribe session. It runs each peer's election and keeps
     * discoveredPeers in step with discovered and lost services.
     */
    inner class SubscriberDiscoveryCallback(
        private val localAnnounce: String,
    ) : DiscoverySessionCallback() {
        override fun onMessageReceived(
            peerHandle: PeerHandle,
            message: ByteArray,
        ) {
            // Example trace: "connect_ok.XYZ.4.cs=2" splits into [connect_ok, XYZ, 4, cs=2],
            // giving announce XYZ, term 4 and cipher 2. Because the split is on dots, an announce
            // containing a dot would shift the fields and fail the term parse.
            val m = String(message, Charsets.UTF_8)
            InternalDittoLog.d(TAG, "onMessageReceived(\"$m\", $peerHandle, bytes=${message.size})")

            // Expected format: connect_ok.<announce>.<term>[.cs=<cipher>]
            val parts = m.split(".")
            if (parts.size < 3) return
            if (parts[0] != "connect_ok") return

            val announce = parts[1]
            if (announce.isEmpty()) return

            val termString = parts.getOrNull(2) ?: return
            val term =
                termString.toIntOrNull() ?: run {
                    InternalDittoLog.e(TAG, "Received invalid term number in connect_ok: \"$termString\"")
                    return
                }

            // Only cipher suites 1 and 2 are accepted; anything else falls back to 0
            val rawCipher = parts.firstOrNull { it.startsWith("cs=") }?.removePrefix("cs=")?.toIntOrNull() ?: 0
            val negotiatedCipher =
                when (rawCipher) {
                    1, 2 -> {
                        rawCipher
                    }

                    else -> {
                        if (rawCipher != 0) {
                            InternalDittoLog.w(TAG, "Ignoring unknown cipher=$rawCipher in connect_ok from $announce")
                        }
                        0
                    }
                }

            // Store negotiated cipher for use in connect()
            discoveredPeers[announce]?.negotiatedCipher = negotiatedCipher

            // Validate term matches our election term
            val elect =
                platform.getNodeElectState(announce)
                    ?: return
            InternalDittoLog.d(
                TAG,
                "Received connect_ok msg $term $announce (cipher=$negotiatedCipher)",
            )

            // elect.term is incremented before each election send, so only a reply to the most
            // recent message matches. For example, after sending terms 5 and 6, a connect_ok
            // carrying 5 is dropped.
            if (term != elect.term) {
                // outdated message
                InternalDittoLog.d(
                    TAG,
                    "Received connect_ok msg - outdated my term: " +
                        "$term " +
                        "their term " +
                        elect.term,
                )
                return
            }

            InternalDittoLog.d(
                TAG,
                "Received connect_ok - accepted as Client " +
                    "(term=$term, announce=$announce, peerHandle=" + "$peerHandle, cipher=$negotiatedCipher)",
            )
            // Leaving the Candidate role makes the election task stop at its next run.
            elect.role = NodeRole.Client()

            platform.updateNodeElectState(announce, elect)
            // Clearing this keeps the next election round from marking the peer as legacy.
            discoveredPeers[announce]?.cipherAttempted = false
            // Remove from legacy set once a cipher was negotiated with this peer
            if (negotiatedCipher != 0) {
                platform.removePeerFromLegacyCipher(announce)
            }

            platform.handler?.post {
                platform.clientPeerAppeared(announce)
            }
        }

        /**
         * Linear search that matches only the most recent id stored per peer.
         */
        private fun getAnnounceByMessageId(messageId: Int): String? =
            discoveredPeers.entries
                .find { (_, peer) ->
                    peer.lastMsgId == messageId
                }?.key

        /**
         * A failure that maps to no peer is recorded with forceRecordErrorEvent, while one for a
         * known peer goes through recordErrorEvent.
         */
        override fun onMessageSendFailed(messageId: Int) {
            val peerAnnounce = getAnnounceByMessageId(messageId)
            if (null == peerAnnounce) {
                errorTracker.forceRecordErrorEvent()
            } else {
                recordErrorEvent()
            }
            InternalDittoLog.w(TAG, "onMessageSendFailed (announce: $peerAnnounce, msgId: $messageId)")
        }

        override fun onMessageSendSucceeded(messageId: Int) {
            val peerAnnounce = getAnnounceByMessageId(messageId)
            InternalDittoLog.d(TAG, "onMessageSendSucceeded (announce: $peerAnnounce, messageId: $messageId)")
        }

        /**
         * Both arguments are needed. Advertisements without the expected prefix are logged and
         * then ignored.
         */
        override fun onServiceDiscovered(
            peerHandle: PeerHandle?,
            serviceSpecificInfo: ByteArray?,
            matchFilter: List<ByteArray>?,
        ) {
            if (null != serviceSpecificInfo && null != peerHandle) {
                val advertisingInfo = String(serviceSpecificInfo, Charsets.UTF_8)
                InternalDittoLog.i(TAG, "onServiceDiscovered(${peerHandle}, ${advertisingInfo})")
                if (!advertisingInfo.startsWith(searchingPrefix)) {
                    return
                }
                val announce = advertisingInfo.substring(searchingPrefix.length)
                // The non-null assertion cannot fail because peerHandle was checked at the top of
                // this branch.
                startRoleNegotiation(announce, peerHandle!!)
            } else {
                InternalDittoLog.e(
                    TAG,
                    "null argument existed when not expected. " +
                        "serviceSpecificInfo: $serviceSpecificInfo, peerHandle: $peerHandle",
                )
            }
        }

        /**
         * The peer is found by handle, which startRoleNegotiation may have refreshed. An unknown
         * handle is only logged.
         */
        override fun onServiceLost(
            peerHandle: PeerHandle,
            reason: Int,
        ) {
            val peerAnnounce =
                discoveredPeers.entries
                    .find { (_, peer) ->
                        peer.handle == peerHandle
                    }?.key
            InternalDittoLog.w(TAG, "onServiceLost (announce: $peerAnnounce, handle: $peerHandle, reason: $reason)")
            if (peerAnnounce != null) {
                // Record the error right away, before the network callback reports onLost
                recordErrorEvent()
                // Cancel any pending election task for this peer before cleanup
                val existingState = platform.getNodeElectState(peerAnnounce)
                if (existingState != null) {
                    // Stops further let_me_connect sends to the lost peer. Any armed NDP timeout
                    // finds no entry later and returns.
                    backgroundHandler.removeCallbacksAndMessages(existingState.electionTaskToken)
                }
                val hadCallback = cleanupPeer(peerAnnounce)
                InternalDittoLog.v(
                    TAG,
                    "onServiceLost cleanup: " +
                        "announce=$peerAnnounce, callbackUnregistered=$hadCallback, " +
                        "hadElectionState=${existingState != null}",
                )
                discoveredPeers.remove(peerAnnounce)
                platform.handler?.post {
                    platform.clientPeerDisappeared(peerAnnounce)
                }
            }
        }

        /**
         * Counts a forced error, reports scanning as Offline with GenericFailure, and asks the
         * platform to queue a delayed reset.
         */
        @SuppressLint("MissingPermission")
        override fun onSessionConfigFailed() {
            InternalDittoLog.e(TAG, "onSessionConfigFailed()")
            errorTracker.forceRecordErrorEvent()
            if (discovery == null) {
                InternalDittoLog.w(TAG, "discovery callback null")
                return
            }
            platform.handler?.post {
                platform.clientScanningStateChanged(
                    OnlineState.Offline,
                    TransportCondition.GenericFailure,
                )
            }
            platform.queueDelayedReset()
        }

        /**
         * Reports Offline with an Ok condition and queues no reset. discoverySession is not
         * cleared here.
         */
        override fun onSessionTerminated() {
            InternalDittoLog.w(TAG, "onSessionTerminated()")
            platform.handler?.post {
                platform.clientScanningStateChanged(OnlineState.Offline, TransportCondition.Ok)
            }
        }

        /**
         * The session stored here is the one connect() and the election task use to reach peers.
         */
        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            InternalDittoLog.d(TAG, "onSubscribeStarted()")
            platform.handler?.post {
                platform.clientScanningStateChanged(OnlineState.Online, TransportCondition.Ok)
            }
            discoverySession = session
        }

        /**
         * A fresh NodeElectState always replaces the stored one, and the previous state returned
         * by updateNodeElectState decides what happens next. The old election task is always
         * cancelled.
         */
        private fun startRoleNegotiation(
            announce: String,
            peerHandle: PeerHandle,
        ) {
            InternalDittoLog.v(TAG, "startRoleNegotiation: announce=$announce, peerHandle=$peerHandle")

            val newState = NodeElectState()
            val existingState = platform.updateNodeElectState(announce, newState)

            if (existingState != null) {
                InternalDittoLog.v(
                    TAG,
                    "Existing election state for $announce: " +
                        "role=${existingState.role}, term=${existingState.term}",
                )
                backgroundHandler.removeCallbacksAndMessages(existingState.electionTaskToken)
                // When the earlier election had already finished, the existing entry is kept and
                // only its handle may be refreshed. No new election task is scheduled in that
                // case.
                if (existingState.role !is NodeRole.Candidate) {
                    // Role already negotiated: only refresh the PeerHandle if it changed.
                    val peer = discoveredPeers[announce]
                    if (peer != null) {
                        if (peer.handle != peerHandle) {
                            InternalDittoLog.d(
                                TAG,
                                "Updating stale PeerHandle for $announce " +
                                    "(old=${peer.handle}, new=${peerHandle})",
                            )
                            peer.handle = peerHandle
                            // Failures counted against the old handle no longer apply
                            peer.unavailableCount = 0
                        }
                    }
                    InternalDittoLog.d(
                        TAG,
                        "Role already negotiated, skipping. Current role = ${existingState.role}",
                    )
                    return
                }
            }

            // Fresh election with a new DiscoveredPeer
            val discoveredPeer = DiscoveredPeer(peerHandle)
            discoveredPeers[announce] = discoveredPeer

            // Each run stops once the state is gone or the role is settled. If the reschedule flag
            // is set, it skips one send and waits again. Otherwise it bumps the term, sends
            // let_me_connect and reschedules itself after 2000 ms plus 0 to 2999 ms, so between
            // 2000 and 4999 ms.
            val roleNegotiationTask =
                object : Runnable {
                    override fun run() {
                        val electState = platform.getNodeElectState(announce) ?: return
                        if (electState.role !is NodeRole.Candidate) {
                            InternalDittoLog.d(
                                TAG,
                                "Election done, terminating task role = ${electState.role}",
                            )
                            return
                        }

                        if (electState.reschedule) {
                            InternalDittoLog.d(TAG, "Rescheduling election task")
                            electState.reschedule = false
                            backgroundHandler.postDelayed(
                                this,
                                newState.electionTaskToken,
                                2000 +
                                    ThreadLocalRandom
                                        .current()
                                        .nextLong(0L, 3000L),
                            )
                            return
                        }
                        // time to send another election message
                        var msgId = msgIdCounter++
                        var term = ++electState.term

                        // Build election message with optional cipher suite advertisement.
                        // A cipher attempt still pending from the previous round marks the peer as legacy.
                        var ourCipherSuites = 0
                        if (!platform.isPeerLegacyCipher(announce)) {
                            if (discoveredPeer.cipherAttempted) {
                                platform.markPeerAsLegacyCipher(announce)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ourCipherSuites = platform.characteristics?.supportedCipherSuites ?: 0
                                discoveredPeer.cipherAttempted = ourCipherSuites != 0
                            }
                        }
                        val msg =
                            if (ourCipherSuites != 0) {
                                "let_me_connect.$localAnnounce.$term.cs=$ourCipherSuites"
                            } else {
                                "let_me_connect.$localAnnounce.$term"
                            }

                        InternalDittoLog.d(TAG, "Sending let_me_connect msg $msg")
                        // Recorded before sending so onMessageSendFailed can map the id back to
                        // this peer.
                        discoveredPeer.lastMsgId = msgId

                        // send election msg
                        try {
                            // While discoverySession is null nothing is sent, yet the task still
                            // reschedules itself.
                            discoverySession?.sendMessage(peerHandle, msgId, msg.toByteArray())
                        } catch (
                            e: Exception,
                        ) {
                            InternalDittoLog.w(
                                TAG,
                                "Exception sending role negotiation message for peer $announce.",
                                e,
                            )
                            recordErrorEvent()
                        }

                        // re-schedule election msg with random jitter
                        backgroundHandler.postDelayed(
                            this,
                            newState.electionTaskToken,
                            2000 +
                                ThreadLocalRandom
                                    .current()
                                    .nextLong(0L, 3000L),
                        )
                    }
                }

            // schedule election task with random initial jitter
            backgroundHandler.postDelayed(
                roleNegotiationTask,
                newState.electionTaskToken,
                ThreadLocalRandom.current().nextLong(0L, 3000L),
            )
        }
    }

    /**
     * Writes results onto the DiscoveredPeer that was current when connect() ran, while tryConnect
     * reads the current entry from discoveredPeers by announce.
     */
    inner class SubscriberNetworkCallback(
        private val peer: DiscoveredPeer,
        private val announce: String,
    ) : NetworkCallback() {
        /**
         * Validated capabilities and the available flag come from separate callbacks in either
         * order. This is called after each of them and proceeds only when both are present, and it
         * returns without notifying the platform when either is missing.
         */
        private fun tryConnect() {
            val availablePeer =
                discoveredPeers[announce] ?: run {
                    InternalDittoLog.w(TAG, "tryConnect() - Available peer no longer in discoveredPeers list.")
                    return
                }
            val capabilities =
                availablePeer.capabilities ?: run {
                    InternalDittoLog.d(
                        TAG,
                        "tryConnect() - Network capabilities not yet validated, ignoring. " +
                            "(announce: $announce)",
                    )
                    return
                }
            if (!availablePeer.available) {
                InternalDittoLog.d(
                    TAG,
                    "tryConnect() - Current peer not yet marked available, ignoring. (announce: $announce)",
                )
                return
            }

            // The cast relies on the stored capabilities coming from a Wi-Fi Aware network
            // request.
            val info = capabilities.transportInfo as WifiAwareNetworkInfo
            val peerIpv6 = info.peerIpv6Addr
            val port = info.port
            val transportProtocol = info.transportProtocol
            InternalDittoLog.v(
                TAG,
                "tryConnect() - WifiAwareNetworkInfo: peerIpv6=$peerIpv6, " +
                    "port=$port, transportProtocol=$transportProtocol " +
                    "(UDP=17, TCP=6, unset=-1)",
            )
            if (peerIpv6 == null) {
                InternalDittoLog.e(
                    TAG,
                    "tryConnect() - Peer IPv6 address was null, unexpected. Cannot connect. (announce: $announce)",
                )
                return
            }

            // The address's own scope id is preferred and the scoped interface index is the
            // fallback. If neither is available, the method returns without notifying the
            // platform.
            val scopeId: Int
            val scopeSource: String
            if (peerIpv6.scopeId != 0) {
                scopeId = peerIpv6.scopeId
                scopeSource = "addr.scopeId"
            } else {
                val scopedInterface =
                    peerIpv6.scopedInterface
                        ?: run {
                            InternalDittoLog.e(
                                TAG,
                                "tryConnect() - scopeId is 0 and scopedInterface is null, " +
                                    "cannot resolve scope. (announce: $announce)",
                            )
                            return
                        }
                scopeId = scopedInterface.index
                scopeSource = "scopedInterface.index"
            }

            InternalDittoLog.i(
                TAG,
                "tryConnect() - Connecting to " +
                    "$peerIpv6 port=$port scopeId=$scopeId (from $scopeSource) interface=${peerIpv6.scopedInterface?.name}",
            )

            // Extract base address (strip existing %scope suffix) and build LLKH format
            val baseHostAddress = peerIpv6.hostAddress?.substringBefore('%')
            val peerNumericScopeHostAddress = "$baseHostAddress%$scopeId"

            InternalDittoLog.v(
                TAG,
                "tryConnect() - Notifying FFI: announce=$announce, scopeId=$scopeId, " +
                    "host=$peerNumericScopeHostAddress, port=$port, protocol=$transportProtocol",
            )

            // toUInt keeps the value unchanged because interface indexes and scope ids are
            // non-negative.
            platform.handler?.post {
                platform.clientNetworkDidCreate(
                    announce,
                    scopeId.toUInt(),
                    peerNumericScopeHostAddress,
                    port,
                    transportProtocol,
                )
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            InternalDittoLog.d(
                TAG,
                "Network onCapabilitiesChanged $networkCapabilities (announce: $announce)",
            )
            val transportInfo = networkCapabilities.transportInfo as? WifiAwareNetworkInfo
            val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            InternalDittoLog.v(
                TAG,
                "Subscriber onCapabilitiesChanged: " +
                    "announce=$announce, " + "validated=$isValidated, peerIpv6=${transportInfo?.peerIpv6Addr}, " +
                    "port=${transportInfo?.port}, " +
                    "transportProtocol=${transportInfo?.transportProtocol}",
            )
            // Unvalidated updates are not stored, but tryConnect still runs and uses any validated
            // capabilities saved earlier.
            if (isValidated) {
                peer.capabilities = networkCapabilities
            }
            tryConnect()
        }

        /**
         * Success clears this peer's failure count and all error counts, cancels the NDP timeout
         * and any pending reset, and registers a subscriber data path before trying to connect.
         */
        override fun onAvailable(network: Network) {
            InternalDittoLog.i(TAG, "Network onAvailable (announce: $announce)")
            peer.available = true
            peer.unavailableCount = 0
            platform.resetAllErrorCounts()

            // Clear the NDP timeout token now that the connection succeeded.
            peer.ndpTimeoutToken?.let { backgroundHandler.removeCallbacksAndMessages(it) }
            peer.ndpTimeoutToken = null

            // Cancel any pending recovery/reset — the connection is now healthy
            platform.cancelPendingReset()
            // Register subscriber data path
            platform.registerDataPath(announce, isPublisher = false)

            tryConnect()
        }

        /**
         * Order: the data path slot is released, the callback is unregistered through resetPeer,
         * both failures are reported and the entry is removed. The peer must be rediscovered
         * through onServiceDiscovered before connect() can succeed again.
         */
        override fun onLost(network: Network) {
            InternalDittoLog.w(
                TAG,
                "Network onLost (announce: $announce, handle: ${peer.handle}, " +
                    "available=${peer.available}, hasCallback=${peer.callback != null}, " +
                    "unavailableCount=${peer.unavailableCount})",
            )
            platform.unregisterDataPath(announce)
            resetPeer(announce)
            platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
            discoveredPeers.remove(announce)
            platform.handler?.post { platform.clientPeerDisappeared(announce) }
        }

        /**
         * Trace: counts 1 and 2 reset the peer, and resetPeer carries the count into the fresh
         * entry so the next request continues from it. Count 3 exceeds MAX_UNAVAILABLE_RETRIES and
         * drops the peer entirely.
         */
        override fun onUnavailable() {
            peer.ndpTimeoutToken?.let { backgroundHandler.removeCallbacksAndMessages(it) }
            peer.ndpTimeoutToken = null

            peer.unavailableCount++
            InternalDittoLog.w(
                TAG,
                "Network onUnavailable (announce: $announce, handle: ${peer.handle}, " +
                    "unavailableCount: ${peer.unavailableCount})",
            )
            InternalDittoLog.v(
                TAG,
                "onUnavailable: peer.available=${peer.available}, " +
                    "peer.callback=${peer.callback != null}, " +
                    "threshold=$MAX_UNAVAILABLE_RETRIES",
            )

            if (peer.unavailableCount > MAX_UNAVAILABLE_RETRIES) {
                InternalDittoLog.w(
                    TAG,
                    "Peer handle appears stale after ${peer.unavailableCount} consecutive " +
                        "failures, invalidating peer $announce to force re-discovery",
                )
                recordErrorEvent()
                // Unregisters the callback before the entry is removed. Election state is cleared
                // here and cleared again on the platform handler, together with the disappearance
                // report.
                cleanupPeer(announce)
                platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
                discoveredPeers.remove(announce)
                platform.handler?.post {
                    platform.clearNodeElectState(announce)
                    platform.clientPeerDisappeared(announce)
                }
            } else {
                resetPeer(announce)
                platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
            }
        }
    }
}
