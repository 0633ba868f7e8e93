/*
 * Runs the subscribing side of Wi-Fi Aware discovery. setup subscribes under the hashed app name,
 * and SubscriberDiscoveryCallback keeps only services whose info carries the expected prefix. For
 * each such peer it runs a timed let_me_connect exchange; a matching connect_ok reply records the
 * Client role in the platform's election state. connect() then requests an Aware data path, and
 * SubscriberNetworkCallback reports the peer's scoped IPv6 address, port and protocol once the
 * network is both available and validated. Peers live in discoveredPeers keyed by announce, while
 * election, rotation and refresh-guard tasks are posted on mainHandler under per-purpose tokens so
 * they can be cancelled selectively.
 */
package com.talveno.internal.transports

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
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
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ThreadLocalRandom

/**
 * A class describing a Wi-Fi Aware subscriber
 */
@RequiresApi(Build.VERSION_CODES.Q)
class WifiAwareSubscriber(val context: Context, private val hashedAppName: String, private val localAnnounce: String, val platform: WifiAwarePlatform) {
    companion object {
        private const val TAG = "WifiAwareSubscriber"
    }

    // Token for posts owned by this subscriber; its callbacks are removed on close().
    private var subscriberToken = Any()

    /**
     * The callback handed to subscribe() in setup; onSessionConfigFailed stops early if it is
     * still null.
     */
    private var discovery: SubscriberDiscoveryCallback? = null
    /**
     * Set in onSubscribeStarted and cleared in close(). Election messages and network specifiers
     * need it, so connect() returns without requesting anything while it is null.
     */
    var discoverySession: DiscoverySession? = null

    private val connMgr: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Prefix that discovered service info must start with. For example, with hashedAppName "h1"
     * the prefix is "dittoh1_", and info "dittoh1_peerA" yields announce "peerA".
     */
    private val searchingPrefix: String = "ditto$hashedAppName" + '_'

    /** Monotonic counter for P2P PeerHandle message IDs. */
    var msgIdCounter: Int = 0

    /**
     * Per-peer connection state. tryConnect reports a network only when both available and
     * capabilities are set on the entry currently in discoveredPeers.
     */
    class DiscoveredPeer(var handle: PeerHandle) {
        var callback: ConnectivityManager.NetworkCallback? = null
        /**
         * ID of the last let_me_connect message sent to this peer; used to map send success or
         * failure back to an announce.
         */
        var lastMsgId: Int? = null
        var available = false
        var capabilities: NetworkCapabilities? = null
    }

    // All discovered peers. Maps <peer_announce, peer>
    private val discoveredPeers = ConcurrentHashMap<String, DiscoveredPeer>()

    // Timestamps of recent errors.
    private var recentErrors = ConcurrentLinkedDeque<Long>()

    // The handler to post callbacks to.
    val mainHandler = Handler(context.mainLooper)

    init {
        InternalDittoLog.d(TAG, "Init")
    }

    /**
     * Sets up this subscriber to discover all nearby publishers.
     * @param awareSession the aware session to subscribe with
     */
    @SuppressLint("MissingPermission")
    fun setup(awareSession: WifiAwareSession) {
        // The config carries only the service name. It is kept in activeSubscribeConfig so
        // refreshSubscribeSession can re-apply the same config in place.
        val config =
            SubscribeConfig.Builder()
                .setServiceName(hashedAppName)
                .build()
        activeSubscribeConfig = config

        val disc = SubscriberDiscoveryCallback(localAnnounce)
        discovery = disc

        var success = false
        try {
            // A null handler makes the discovery callbacks run on the application's main thread.
            awareSession.subscribe(config, disc, null)
            success = true
        } catch (ex: SecurityException) {
            InternalDittoLog.e(
                TAG,
                "SecurityException when attempting to subscribe to WiFi Aware session. " +
                    "A required permission is missing from the app manifest or has been " +
                    "denied. WiFi Aware will be disabled. Please check your " +
                    "AndroidManifest.xml or disable WiFi Aware in DittoTransportConfig. " +
                    "<https://talveno.com/link/android-permissions>",
                ex,
            )
            // The exception propagates to the caller after logging, so the "Setup done" log below
            // is reached only when subscribe() returned normally.
            throw ex
        }
        // Only process if we're successful.
        if (success) {
            InternalDittoLog.d(TAG, "Setup done")
        }
    }

    /**
     * Handles discovery session callbacks for this subscriber.
     */
    inner class SubscriberDiscoveryCallback(val localAnnounce: String) : DiscoverySessionCallback() {
        /**
         * Accepts only replies shaped "connect_ok.<announce>.<term>". An announce containing a dot
         * splits into more than three parts and is dropped.
         */
        override fun onMessageReceived(
            peerHandle: PeerHandle,
            message: ByteArray,
        ) {
            val m = message.toString(Charsets.UTF_8)
            InternalDittoLog.d(TAG, "onMessageReceived, m $m")
            val msgComponents = m.split(".")
            if (msgComponents.size != 3) {
                return
            }

            if (msgComponents[0] != "connect_ok") {
                return
            }

            val theirAnnounce = msgComponents[1]
            if (theirAnnounce.isEmpty()) {
                return
            }

            // A non-numeric term, such as "connect_ok.abc.x", ends processing silently.
            val theirTerm = msgComponents.getOrNull(2)?.toIntOrNull() ?: return

            // Replies from peers with no stored election state are ignored, for example after
            // resetPeer cleared it.
            val nodeElectState = platform.getNodeElectState(theirAnnounce) ?: return

            InternalDittoLog.d(TAG, "Received connect_ok msg $theirTerm $theirAnnounce")
            // The reply must echo the term sent in the most recent let_me_connect. If the task
            // sent term 3 and then advanced to 4 before the reply arrived, a reply carrying 3 is
            // dropped.
            if (theirTerm != nodeElectState.term) {
                InternalDittoLog.d(TAG, "Received connect_ok msg - outdated my term: $theirTerm their term ${nodeElectState.term}")
                return
            }
            InternalDittoLog.d(TAG, "Received connect_ok msg - we're now the client $theirTerm $theirAnnounce")
            // Once the role is no longer Candidate, the negotiation task finds a non-Candidate
            // role on its next run and stops rescheduling itself.
            nodeElectState.role = NodeRole.Client()
            platform.updateNodeElectState(theirAnnounce, nodeElectState)
            platform.handler?.post { platform.clientPeerAppeared(theirAnnounce) }
        }

        /**
         * Linear scan of all peers. It returns null when no current entry's lastMsgId matches, as
         * happens after resetPeer replaced the entry with a fresh DiscoveredPeer.
         */
        private fun getAnnounceByMessageId(messageId: Int): String? =
            discoveredPeers.entries.find { it.value.lastMsgId == messageId }?.key

        /**
         * A failed send counts as an error and, when the peer is known, is reported to the
         * platform as a data path that was not created.
         */
        override fun onMessageSendFailed(messageId: Int) {
            val announce = getAnnounceByMessageId(messageId)
            recordErrorEvent()
            if (announce != null) {
                platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
            }
            InternalDittoLog.w(TAG, "onMessageSendFailed (announce: $announce, msgId: $messageId)")
        }

        override fun onMessageSendSucceeded(messageId: Int) {
            val announce = getAnnounceByMessageId(messageId)
            InternalDittoLog.d(TAG, "onMessageSendSucceeded (announce: $announce, messageId: $messageId)")
        }

        override fun onServiceDiscovered(
            peerHandle: PeerHandle?,
            serviceSpecificInfo: ByteArray?,
            matchFilter: MutableList<ByteArray>?,
        ) {
            // Both arguments are required. A missing handle or service info is logged and the
            // discovery is ignored.
            if (serviceSpecificInfo == null || peerHandle == null) {
                InternalDittoLog.e(TAG, "null argument existed when not expected. serviceSpecificInfo: $serviceSpecificInfo, peerHandle: $peerHandle")

                return
            }
            val advertisingInfo = serviceSpecificInfo.toString(Charsets.UTF_8)

            InternalDittoLog.i(TAG, "onServiceDiscovered($peerHandle, $advertisingInfo)")

            // We only care about peers advertising the same service so we ignore all others.
            if (!advertisingInfo.startsWith(searchingPrefix)) {
                return
            }

            // Everything after the prefix is the peer's announce, which becomes the
            // discoveredPeers key.
            val announce = advertisingInfo.substring(searchingPrefix.length)
            startRoleNegotiation(announce, peerHandle)
        }

        override fun onServiceLost(
            peerHandle: PeerHandle,
            reason: Int,
        ) {
            // Reverse lookup by handle, because the lost-service callback gives only the
            // PeerHandle.
            val announce: String? = discoveredPeers.filterValues { it.handle == peerHandle }.keys.firstOrNull()

            InternalDittoLog.w(TAG, "onServiceLost (announce: $announce, handle: $peerHandle, reason: $reason)")
            recordErrorEvent()
            if (announce != null) {
                // Removing the entry makes later tryConnect and connect() calls for this announce
                // do nothing, and it also removes any pending election task.
                discoveredPeers.remove(announce)
                // Cancel any election task
                platform.getNodeElectState(announce)?.let { nodeElectState ->
                    mainHandler.removeCallbacksAndMessages(nodeElectState.electionTaskToken)
                }
                platform.handler?.post { platform.clientPeerDisappeared(announce) }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onSessionConfigFailed() {
            InternalDittoLog.e(TAG, "onSessionConfigFailed()")
            // A failure that arrives while a refresh update is pending is treated as a refused
            // refresh. The running session is kept, and no error is recorded and no reset is
            // queued.
            if (clearRefreshUpdateInFlight()) {
                InternalDittoLog.w(TAG, "Subscribe refresh refused; keeping the existing session")
                platform.notifySessionRefreshRejected("subscriber")
                return
            }
            // Otherwise this is a genuine subscribe failure: scanning is reported offline with
            // GenericFailure and the platform queues a delayed reset.
            recordErrorEvent()
            val d =
                discovery ?: run {
                    InternalDittoLog.w(TAG, "discovery callback null")
                    return
                }
            platform.handler?.post { platform.clientScanningStateChanged(OnlineState.Offline, TransportCondition.GenericFailure) }
            platform.queueDelayedReset()
        }

        override fun onSessionConfigUpdated() {
            InternalDittoLog.i(TAG, "onSessionConfigUpdated()")
            clearRefreshUpdateInFlight()
        }

        override fun onSessionTerminated() {
            InternalDittoLog.w(TAG, "onSessionTerminated()")

            platform.handler?.post { platform.clientScanningStateChanged(OnlineState.Offline, TransportCondition.Ok) }
        }

        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            InternalDittoLog.d(TAG, "onSubscribeStarted()")
            platform.handler?.post { platform.clientScanningStateChanged(OnlineState.Online, TransportCondition.Ok) }
            // The session is stored only here, so connect() and the negotiation task cannot send
            // anything before the subscription has started.
            discoverySession = session
        }

        /**
         * Starts a repeating vote-request task for a discovered peer. It skips peers whose role
         * was already settled and cancels any earlier task for the same peer before scheduling a
         * new one.
         */
        private fun startRoleNegotiation(
            announce: String,
            peerHandle: PeerHandle,
        ) {
            // The fresh state's electionTaskToken tags every post of this task, so
            // removeCallbacksAndMessages with that token cancels all of its pending runs.
            val newState = NodeElectState()

            val nodeElectState = platform.updateNodeElectState(announce, newState)

            // When updateNodeElectState returns an earlier state, that state's queued task is
            // removed. Negotiation goes on only if its role is still Candidate.
            if (nodeElectState != null) {
                // Cancel any existing task
                mainHandler.removeCallbacksAndMessages(nodeElectState.electionTaskToken)
                // Role has already been determined for here
                if (nodeElectState.role !is NodeRole.Candidate) {
                    InternalDittoLog.d(TAG, "Role already negotiated, skipping. Current role = ${nodeElectState.role}")
                    return
                }
            }

            // A new DiscoveredPeer replaces any existing entry under this announce, so the entry
            // starts without a callback or availability flags.
            val discoveredPeer = DiscoveredPeer(peerHandle)
            discoveredPeers[announce] = discoveredPeer

            val roleNegotiationTask =
                object : Runnable {
                    override fun run() {
                        // If the election state was cleared in the meantime, for instance by
                        // resetPeer or cleanupPeer, the task ends without rescheduling.
                        val it = platform.getNodeElectState(announce) ?: return

                        val role = it.role

                        if (role !is NodeRole.Candidate) {
                            InternalDittoLog.d(TAG, "Election done, terminating task role = $role")
                            return
                        }

                        // A set reschedule flag skips one send. The flag is cleared and the task
                        // waits another 2000 to 4999 ms.
                        if (it.reschedule) {
                            InternalDittoLog.d(TAG, "Rescheduling election task")
                            it.reschedule = false
                            mainHandler.postDelayed(
                                this,
                                newState.electionTaskToken,
                                2000 + ThreadLocalRandom.current().nextLong(0, 3000),
                            )

                            return
                        }

                        // IDs only increase; getAnnounceByMessageId later matches them against
                        // lastMsgId.
                        val msgId = msgIdCounter++

                        it.term += 1
                        // The term is incremented before sending, so with a stored term of 2 the
                        // message carries 3 and only a connect_ok echoing 3 is accepted.
                        val voteRequestMsg = "let_me_connect.$localAnnounce.${it.term}"
                        InternalDittoLog.d(TAG, "Sending let_me_connect msg $voteRequestMsg")
                        // Recorded before sending so that a send failure or success callback can
                        // find this peer.
                        discoveredPeer.lastMsgId = msgId
                        // The send is skipped when no discovery session exists, but the task still
                        // reschedules itself.
                        discoverySession?.sendMessage(peerHandle, msgId, voteRequestMsg.toByteArray())

                        // The task re-posts itself every 2000 to 4999 ms until the role changes or
                        // the election state disappears.
                        mainHandler.postDelayed(
                            this,
                            newState.electionTaskToken,
                            2000 + ThreadLocalRandom.current().nextLong(0, 3000),
                        )
                    }
                }

            // The first attempt starts after a random 0 to 2999 ms delay.
            mainHandler.postDelayed(
                roleNegotiationTask,
                newState.electionTaskToken,
                ThreadLocalRandom.current().nextLong(0, 3000),
            )
        }
    }

    /**
     * Requests a Wi-Fi Aware data path to the given publisher.
     * @param announce The publisher's announce we're about to connect to.
     */
    fun connect(announce: String) {
        InternalDittoLog.d(TAG, "connect($announce)")

        // Any callback left over from an earlier attempt is unregistered first, and the peer entry
        // is replaced with a clean one.
        if (resetPeer(announce)) {
            InternalDittoLog.w(
                TAG,
                "Cleared callback for peer on connect() -- shouldn't happen. May be a sign " +
                    "of unintended race condition.",
            )
        }

        // Platform-wide data path limits are checked first. A refusal is reported as a network
        // that was not created, so the caller gets a failure result.
        if (!platform.canCreateDataPath()) {
            InternalDittoLog.w(
                TAG,
                "Cannot connect to $announce - no available data paths. ${platform.dataPathUsage}",
            )
            // Report the failed connection attempt
            platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
            return
        }

        val session =
            discoverySession ?: run {
                InternalDittoLog.w(TAG, "discovery session null")
                return
            }

        // Only peers found through onServiceDiscovered can be connected; an unknown announce is
        // logged and ignored.
        val peer =
            discoveredPeers[announce] ?: run {
                InternalDittoLog.e(TAG, "Unexpected peer announce received $announce")
                return
            }

        // The specifier binds the request to this discovery session and this peer's handle.
        val networkSpecifier =
            WifiAwareNetworkSpecifier.Builder(session, peer.handle)
                .setPskPassphrase("dittoditto")
                .build()
        val myNetworkRequest =
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                .setNetworkSpecifier(networkSpecifier)
                .build()

        val callback =
            SubscriberNetworkCallback(peer, announce)
        // resetPeer above normally leaves the entry with no callback; this second reset handles a
        // callback attached between the two steps.
        if (peer.callback != null) {
            InternalDittoLog.e(
                TAG,
                "Callback already exited for peer -- shouldn't happen. May be a sign " +
                    "of unintended race condition.",
            )
            // Just to be sure anything left over is properly reset.
            resetPeer(announce)
        }
        // The callback is stored before requestNetwork so that resetPeer in the catch block, or a
        // later teardown, can unregister it.
        peer.callback = callback
        InternalDittoLog.i(TAG, "Requesting network (announce: $announce, handle: ${peer.handle})")
        try {
            connMgr.requestNetwork(myNetworkRequest, callback)
        } catch (ex: Exception) {
            InternalDittoLog.e(
                TAG,
                "Caught an exception when requesting a network, could indicate a leak in " +
                    "registered callbacks.",
            )
            InternalDittoLog.e(TAG, ex)
            // Just to be sure anything left over is properly reset.
            resetPeer(announce)
        }
    }

    /**
     * Receives the network events for a single data-path request. It records availability and
     * validated capabilities, and reports the peer's address once both are present.
     */
    inner class SubscriberNetworkCallback(
        private val peer: DiscoveredPeer,
        private val announce: String,
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Reads the entry currently in discoveredPeers rather than the constructor's peer. After
         * resetPeer replaces the entry, flags set on the old instance are not seen and nothing is
         * reported.
         */
        private fun tryConnect() {
            val currentPeer = discoveredPeers[announce]
            if (currentPeer == null) {
                InternalDittoLog.w(TAG, "tryConnect() - Available peer no longer in discoveredPeers list.")
                return
            }
            val peerCapabilities =
                currentPeer.capabilities ?: run {
                    InternalDittoLog.d(TAG, "tryConnect() - Network capabilities not yet validated, ignoring. (announce: $announce)")
                    return
                }
            if (!currentPeer.available) {
                InternalDittoLog.d(TAG, "tryConnect() - Current peer not yet marked available, ignoring. (announce: $announce)")
                return
            }

            // Validated Wi-Fi Aware capabilities carry WifiAwareNetworkInfo, which supplies the
            // peer's IPv6 address, port and transport protocol.
            val peerAwareInfo = peerCapabilities.transportInfo as WifiAwareNetworkInfo

            val peerIpv6 = peerAwareInfo.peerIpv6Addr
            val peerPort = peerAwareInfo.port
            val peerProtocol = peerAwareInfo.transportProtocol
            if (peerIpv6 == null) {
                InternalDittoLog.e(TAG, "tryConnect() - Peer IPv6 address was null, unexpected. Cannot connect. (announce: $announce)")
                return
            }
            // Falls back to the interface index when the address has no numeric scope.
            val scopeId: Int = if (peerIpv6.scopeId != 0) peerIpv6.scopeId else peerIpv6.scopedInterface.index
            InternalDittoLog.i(TAG, "tryConnect() - Connecting to $peerIpv6 on port $peerPort scopeId $scopeId")
            // The textual scope is replaced with the numeric one. For example, "fe80::1%ifname"
            // with index 5 becomes "fe80::1%5".
            val peerBaseHostAddress = peerIpv6.hostAddress?.substringBefore('%')
            val peerNumericScopeHostAddress = "$peerBaseHostAddress%$scopeId"

            platform.handler?.post {
                platform.clientNetworkDidCreate(
                    announce,
                    scopeId.toUInt(),
                    peerNumericScopeHostAddress,
                    peerPort, peerProtocol,
                )
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // Capabilities may arrive before or after onAvailable, so both callbacks call
            // tryConnect and whichever comes second completes the report.
            InternalDittoLog.d(TAG, "Network onCapabilitiesChanged $networkCapabilities (announce: $announce)")
            // Only keep capabilities once the network is validated.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                peer.capabilities = networkCapabilities
            }
            tryConnect()
        }

        override fun onAvailable(network: Network) {
            InternalDittoLog.i(TAG, "Network onAvailable (announce: $announce)")
            // Marks the peer usable, registers the data path with the platform and starts the
            // 30-second rotation timer before trying to report the connection.
            peer.available = true
            // Data path is available here; notify the platform.
            platform.notifyNdpEstablished()
            // Register the active data path without replacing an existing one.
            platform.registerDataPath(announce, false)
            // Re-pair after a fixed interval so the link rotates.
            scheduleLinkRotation(announce)
            tryConnect()
        }

        /**
         * Losing an established network releases its data path, resets the peer and reports the
         * connection as not created.
         */
        override fun onLost(network: Network) {
            InternalDittoLog.w(TAG, "Network onLost (announce: $announce)")
            InternalDittoLog.d(TAG, "clearing existing callbacks for onLost")
            recordErrorEvent()
            // Unregister the data path for this peer
            platform.unregisterDataPath(announce)

            resetPeer(announce)
            recordErrorEvent()
            platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
        }

        /**
         * No data path was granted, so only the peer's state is reset before the failure is
         * reported.
         */
        override fun onUnavailable() {
            InternalDittoLog.w(TAG, "Network onUnavailable (announce: $announce)")
            InternalDittoLog.d(TAG, "clearing existing callbacks for onUnavailable")
            recordErrorEvent()
            // Only reset the peer; no data path was registered here
            resetPeer(announce)
            recordErrorEvent()
            platform.handler?.post { platform.clientNetworkDidNotCreate(announce) }
        }
    }

    /**
     * Clears all callbacks in anticipation of restarting the system.
     */
    fun close() {
        // Tears down all subscriber state: it notifies the platform that every peer disappeared,
        // unregisters their callbacks, cancels rotation timers and closes the discovery session.
        InternalDittoLog.w(TAG, "close()")
        // Remove all references to timer events here (not just for current peer)
        mainHandler.removeCallbacksAndMessages(subscriberToken)
        // Reset every peer, then clear the map once instead of removing entries inside the loop.
        for (peerPair in discoveredPeers) {
            // The announce is captured for the posted notification before the peer is reset.
            platform.handler?.post { platform.clientPeerDisappeared(peerPair.key) }
            resetPeer(peerPair.key)
        }
        // Clearing the map after the loop drops the fresh entries that resetPeer put back.
        discoveredPeers.clear()

        // Tear down any active peer-rotation timers
        for (token in rotationTokens.values) {
            mainHandler.removeCallbacksAndMessages(token)
        }
        rotationTokens.clear()

        try {
            // Errors while closing are logged and swallowed, so the session reference is always
            // cleared and offline is always reported.
            discoverySession?.close()
        } catch (@Suppress("SwallowedException") ex: Exception) {
            InternalDittoLog.e(TAG, "Exception while closing discoverySession")
            InternalDittoLog.e(TAG, ex)
        }
        discoverySession = null
        platform.handler?.post { platform.clientScanningStateChanged(OnlineState.Offline, TransportCondition.Ok) }
    }

    /**
     * After a subscriber callback has closed, makes sure that callback is marked
     * as released and that discovered peer is ready to discover again.
     * The peer's election state is cleared from the platform as well.
     */
    fun resetPeer(announce: String): Boolean {
        // Replaces the peer's entry with a fresh DiscoveredPeer that keeps the same handle. It
        // cancels the peer's rotation timer and clears its election state so that discovery can
        // negotiate again.
        InternalDittoLog.d(TAG, "resetPeer($announce)")
        // Unknown announces are left untouched and return false.
        val oldPeer = discoveredPeers[announce] ?: return false

        val previousCallback = oldPeer.callback
        // Just replace the peer instance.
        cancelLinkRotation(announce)
        platform.clearNodeElectState(announce)
        // The replacement drops the available and capabilities flags, so late events from the old
        // callback cannot complete tryConnect.
        discoveredPeers[announce] = DiscoveredPeer(oldPeer.handle)

        // Only return true if we actually removed a callback.
        var needToUnregister = false
        if (previousCallback != null) {
            InternalDittoLog.d(TAG, "resetPeer($announce): clearing callback for $announce")
            needToUnregister = true
            try {
                connMgr.unregisterNetworkCallback(previousCallback)
            } catch (ex: Exception) {
                InternalDittoLog.w(
                    TAG,
                    "Caught an exception when unregister a network, could indicate a leak in registered callbacks.",
                )
                InternalDittoLog.w(TAG, ex)
            }
        }

        // True only when a callback existed and unregistering it was attempted, even if that call
        // threw.
        return needToUnregister
    }

    // --- Error tracking ---

    fun recordErrorEvent(num: Int = 1) {
        // Adds num copies of the current elapsed-realtime timestamp; num of 0 or less adds
        // nothing.
        val now = SystemClock.elapsedRealtime()
        for (i in 1..num) {
            recentErrors.addLast(now)
        }
    }

    /**
     * Drops timestamps older than recentErrorDurationMs from the front before counting. With a
     * window of 60000 ms and errors 70000 ms and 10000 ms ago, the first is removed and the result
     * is 1.
     */
    fun errorCount(): Int {
        val now = SystemClock.elapsedRealtime()
        while (true) {
            val item = recentErrors.peekFirst() ?: break
            // Timestamps are appended in nondecreasing order, so pruning can stop at the first
            // entry still inside the window.
            if (now - item > platform.recentErrorDurationMs) {
                recentErrors.removeFirst()
            } else {
                break
            }
        }

        return recentErrors.size
    }

    fun resetErrorCount() {
        recentErrors.clear()
    }

    // --- Session refresh ---

    /**
     * Retained so refreshSubscribeSession() can re-apply it via updateSubscribe().
     */
    private var activeSubscribeConfig: SubscribeConfig? = null

    // True while a refresh-shaped updateSubscribe() is pending (see refreshSubscribeSession).
    // A guard posted on mainHandler clears it after 5 seconds.
    private var refreshUpdateInFlight = false
    /**
     * Token for the 5-second guard post, so clearRefreshUpdateInFlight can remove it without
     * affecting other tasks.
     */
    private val refreshUpdateGuardToken = Any()

    /**
     * Soft-refresh the subscribe session in place via updateSubscribe() instead of
     * tearing it down. Returns false when there is no live session or retained config,
     * or when the update throws.
     */
    @SuppressLint("MissingPermission")
    private fun refreshSubscribeSession(reason: String): Boolean {
        // Only a live subscribe session can be updated in place; otherwise the method returns
        // false so the caller can pick another recovery step.
        val session = discoverySession as? SubscribeDiscoverySession
        if (session == null) {
            InternalDittoLog.v(TAG, "refreshSubscribeSession($reason): no live subscribe session")
            return false
        }
        val config = activeSubscribeConfig
        if (config == null) {
            InternalDittoLog.v(TAG, "refreshSubscribeSession($reason): no retained config")
            return false
        }
        InternalDittoLog.i(TAG, "Refreshing subscribe session via updateSubscribe ($reason)")
        return try {
            // The flag is raised before updateSubscribe so that an onSessionConfigFailed arriving
            // for this update is read as a refused refresh. The guard lowers it if no result
            // arrives within 5 seconds.
            refreshUpdateInFlight = true
            mainHandler.postDelayed(
                { refreshUpdateInFlight = false },
                refreshUpdateGuardToken,
                5_000L,
            )
            session.updateSubscribe(config)
            true
        } catch (ex: Exception) {
            // A thrown update leaves no result pending, so the flag and its guard post are cleared
            // before returning false.
            clearRefreshUpdateInFlight()
            InternalDittoLog.e(TAG, "updateSubscribe failed", ex)
            false
        }
    }

    /**
     * Clears the refresh-update guard. Returns true when a refresh-shaped update was in flight
     * (onSessionConfigFailed takes this as "subscribe update refused").
     */
    private fun clearRefreshUpdateInFlight(): Boolean =
        if (!refreshUpdateInFlight) {
            // With no refresh pending this returns false, which onSessionConfigFailed reads as a
            // genuine subscribe failure.
            false
        } else {
            refreshUpdateInFlight = false
            mainHandler.removeCallbacksAndMessages(refreshUpdateGuardToken)
            true
        }

    /**
     * Refresh the subscribe session in place.
     */
    fun refreshSession(): Boolean = refreshSubscribeSession("recovery ladder")

    /**
     * Pending link-rotation tokens, keyed by peer announce.
     */
    private val rotationTokens = ConcurrentHashMap<String, Any>()

    /**
     * Schedules a forced teardown 30 seconds after the data path becomes available, so the peer
     * must be rediscovered and paired again. Any earlier timer for the same announce is cancelled
     * first.
     */
    private fun scheduleLinkRotation(announce: String) {
        cancelLinkRotation(announce)
        val token = Any()
        rotationTokens[announce] = token
        val interval = 30_000L
        mainHandler.postDelayed(
            {
                InternalDittoLog.i(TAG, "Rotating away from $announce after ${interval}ms to re-pair")
                // The token is removed first so that cleanupPeer's cancelLinkRotation finds
                // nothing left to cancel.
                rotationTokens.remove(announce)
                // The entry is read before cleanup so that disappearance is reported only for a
                // peer that was actually present.
                val peer = discoveredPeers[announce]
                // cleanupPeer returns true only when a network callback was unregistered; in that
                // case the data path is released here.
                if (cleanupPeer(announce)) {
                    // The callback is unregistered, so onLost will not release the data path.
                    platform.unregisterDataPath(announce)
                }
                if (peer != null) {
                    discoveredPeers.remove(announce)
                    platform.handler?.post { platform.clientPeerDisappeared(announce) }
                }
            },
            token,
            interval,
        )
    }

    /**
     * Removes the stored token and cancels only that peer's pending rotation post.
     */
    private fun cancelLinkRotation(announce: String) {
        rotationTokens.remove(announce)?.let { mainHandler.removeCallbacksAndMessages(it) }
    }

    /**
     * Unlike resetPeer, this leaves the discoveredPeers entry in place for the caller to remove.
     * It returns true only when the peer had a callback that was unregistered, or attempted.
     */
    private fun cleanupPeer(announce: String): Boolean {
        cancelLinkRotation(announce)
        val peer = discoveredPeers[announce] ?: return false
        platform.clearNodeElectState(announce)
        val callback = peer.callback ?: return false
        try {
            connMgr.unregisterNetworkCallback(callback)
        } catch (ex: Exception) {
            InternalDittoLog.w(TAG, "Caught an exception when unregister a network", ex)
        }

        return true
    }
}
