/*
 * Publishes this app's Wi-Fi Aware service and acts as the accepting side of data-path (NDP) setup
 * with subscribing peers. setup starts publishing with a PublisherDiscoveryCallback, which parses
 * incoming peer messages, decides whether to accept, and asks ConnectivityManager for a Wi-Fi
 * Aware network. Each request is tracked by a PublisherNetworkCallback. That callback is stored
 * either per announce in incoming or as the single globalNetworkCallback. Every request also posts
 * a five-second timeout on backgroundHandler under its own token, and most network events cancel
 * it. resetPeer and close tear down the shared maps and callbacks, and setup must run before any
 * discovery callback can request a network.
 */
package com.talveno.internal.transports

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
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

/**
 * backgroundHandler receives publish-session callbacks, network callbacks and the timeout
 * runnables, so those all run on its thread. Advertising-state changes are posted separately to
 * platform.handler.
 */
@RequiresApi(29)
internal class WifiAwarePublisher(
    context: Context,
    private val hashedAppName: String,
    private val servicePort: Int,
    private val platform: WifiAwarePlatform,
    private val backgroundHandler: Handler
) {
    /**
     * Pairs a peer's network callback with the token its timeout was posted under, so resetPeer
     * can both unregister the callback and cancel that pending timeout.
     */
    data class IncomingPeer(val callback: PublisherNetworkCallback, val retryToken: Any)

    /**
     * Keyed by peer announce. preparePeerSpecificNetwork returns early when a key is present, so
     * each announce has at most one peer-specific request at a time.
     */
    private val incoming = ConcurrentHashMap<String, IncomingPeer>()

    /**
     * Reverse lookup, filled whenever a recognised peer message arrives. onServiceLost only
     * receives a PeerHandle and uses this map to find which announce to reset. resetPeer drops
     * every handle mapped to an announce.
     */
    private val peerHandleToAnnounce = ConcurrentHashMap<PeerHandle, String>()

    private val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Prepended to the announce in setup to form the advertised service-specific info, which ends
     * in an underscore and then the announce.
     */
    private val advertisingPrefix = "ditto${hashedAppName}_"

    /**
     * close passes this token to removeCallbacksAndMessages to drop anything posted on
     * backgroundHandler under it.
     */
    private var publisherToken: Any = Any()

    /**
     * Set only after publish returns without throwing. onSessionConfigFailed bails while it is
     * null, and onUnavailable uses it for the cipherless retry.
     */
    private var discovery: PublisherDiscoveryCallback? = null

    private var aware: WifiAwareSession? = null

    @Volatile
    private var globalNetworkCallback: PublisherNetworkCallback? = null

    /**
     * Supplies message ids for connect_ok sends. The post-increment means the first id used is 0.
     */
    private var msgIdCounter = 0

    init {
        InternalDittoLog.d(TAG, "Init hashedAppName = $hashedAppName servicePort = $servicePort")
    }

    /**
     * Call once per WifiAwareSession before any peer traffic. Publishing is asynchronous: success
     * arrives as onPublishStarted and failure as onSessionConfigFailed, both on backgroundHandler.
     */
    @SuppressLint("MissingPermission")
    fun setup(awareSession: WifiAwareSession, myAnnounce: String) {
        InternalDittoLog.d(TAG, "WifiAwarePublisher setup $myAnnounce $servicePort")

        val advertisingInfo = "${advertisingPrefix}${myAnnounce}"

        // Declared var because the instant-communication step below may replace the builder.
        var configBuilder = PublishConfig.Builder()
            .setServiceName(hashedAppName)
            .setServiceSpecificInfo(advertisingInfo.toByteArray())
            .setTerminateNotificationEnabled(true)

        // All three conditions must hold: the platform flag, API 33 or later, and hardware
        // support. A null characteristics object compares unequal to true, so it counts as
        // unsupported.
        val instantCommEnabled = platform.instantCommunicationEnabled &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            platform.characteristics?.isInstantCommunicationModeSupported == true
        if (instantCommEnabled) {
            configBuilder = configBuilder.setInstantCommunicationModeEnabled(true, 2)
        }

        val config = configBuilder.build()

        InternalDittoLog.v(
            TAG,
            "PublishConfig: serviceName=$hashedAppName, advertisingInfo=$advertisingInfo, instantComm=$instantCommEnabled"
        )

        val newDiscovery =
            PublisherDiscoveryCallback(myAnnounce)
        try {
            // Callbacks for this session are delivered on backgroundHandler.
            awareSession.publish(config, newDiscovery, backgroundHandler)
        } catch (e: SecurityException) {
            InternalDittoLog.e(
                TAG,
                "SecurityException when attempting to publish WiFi Aware session. A required permission is missing from the app manifest or has been denied. WiFi Aware will be disabled. Please check your AndroidManifest.xml or disable WiFi Aware in DittoTransportConfig. <https://vendor.example/link/android-permissions>",
                e
            )
            // Rethrown so the caller sees the failure. In that case discovery and aware keep their
            // previous values.
            throw e
        }
        // Stored only after publish accepted the request, so the fields never refer to a session
        // that failed to start.
        discovery = newDiscovery
        aware = awareSession
    }

    /**
     * The order matters. Timeouts are cancelled first, then peer and global network requests are
     * dropped, then the publish session is closed, and finally Offline is reported. discovery and
     * aware are not cleared here.
     */
    fun close() {
        InternalDittoLog.v(
            TAG,
            "close(): incoming=${incoming.keys}, globalNetworkCallback=${globalNetworkCallback != null}"
        )
        backgroundHandler.removeCallbacksAndMessages(publisherToken)
        // ConcurrentHashMap iteration is weakly consistent, so resetPeer removing entries during
        // this loop does not throw.
        for ((announce, _) in incoming) {
            resetPeer(announce)
        }
        peerHandleToAnnounce.clear()
        globalNetworkCallback?.let { unregisterNetworkCallback(it) }
        globalNetworkCallback = null

        // Exceptions from closing are only logged, so the Offline report below is still posted.
        try {
            discovery?.close()
        } catch (e: Exception) {
            InternalDittoLog.e(TAG, "Exception while closing discovery session")
            InternalDittoLog.e(TAG, e)
        }

        // Posted to the platform handler. If that handler is null, no state change is reported.
        platform.handler?.post {
            platform.serverAdvertisingStateChanged(
                OnlineState.Offline,
                TransportCondition.Ok
            )
        }
    }

    /**
     * ConnectivityManager throws when the callback is not registered. Catching that lets
     * resetPeer, onLost and onUnavailable unregister the same callback more than once without
     * failing.
     */
    private fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        try {
            connMgr.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            // we can ignore the error. Callback is already gone.
            InternalDittoLog.w(TAG, "Callback already unregistered.")
        }
    }

    // Drops the incoming peer and its network callback; returns whether one existed.
    fun resetPeer(announce: String): Boolean {
        InternalDittoLog.d(TAG, "resetPeer($announce)")
        // Removing first means a second caller gets null and skips the unregister and timeout
        // cancel.
        val existingPeer = incoming.remove(announce)

        if (existingPeer != null) {
            InternalDittoLog.d(TAG, "resetPeer($announce): clearing callback")
            unregisterNetworkCallback(existingPeer.callback)
            // Cancels this peer's five-second timeout, so it cannot fire later and reset a newer
            // attempt.
            backgroundHandler.removeCallbacksAndMessages(existingPeer.retryToken)
        }
        // Runs even when no incoming entry existed, so handles recorded for legacy or rejected
        // peers are cleared too.
        peerHandleToAnnounce.entries.removeIf { (_, value) -> value == announce }
        return existingPeer != null
    }

    /**
     * Pending means a request is registered but onAvailable has not fired yet. A null global
     * callback counts as neither pending nor confirmed.
     */
    fun hasPendingNdp(): Boolean {
        return incoming.values.any { !it.callback.ndpConfirmed } ||
                (globalNetworkCallback?.ndpConfirmed == false)
    }

    /**
     * True while any data path is up. Every error count in this class is skipped while this holds,
     * so failures on extra peers do not penalise a working link.
     */
    fun hasConfirmedNdp(): Boolean =
        incoming.values.any { it.callback.ndpConfirmed } ||
                globalNetworkCallback?.ndpConfirmed == true

    // Error tracking delegation
    internal val errorTracker = RecentErrorTracker(platform.recentErrorDurationMs, { SystemClock.elapsedRealtime() })

    /**
     * Thin delegates to errorTracker, which is built from platform.recentErrorDurationMs and the
     * elapsed-realtime clock. num defaults to one event.
     */
    fun recordErrorEvent(num: Int = 1) = errorTracker.recordErrorEvent(num)
    fun errorCount(): Int = errorTracker.errorCount()
    fun resetErrorCount() = errorTracker.resetErrorCount()

    companion object {
        private const val TAG = "WifiAwarePublisher"
        private const val UDP_PROTOCOL = 17 // IPPROTO_UDP
        // Serves both as the empty cipher mask and as the "no cipher" result, so the same zero is
        // compared against masks and against selected suites.
        private const val CIPHER_SUITE_NONE = 0
    }

    /**
     * Handles the publish session on backgroundHandler. It turns peer messages into accept
     * decisions, accept decisions into network requests, and session failures into
     * advertising-state changes.
     */
    inner class PublisherDiscoveryCallback(
        private val myAnnounce: String
    ) : DiscoverySessionCallback() {

        /**
         * Null until onPublishStarted and again after close. requestNetwork and onMessageReceived
         * refuse to proceed while it is null.
         */
        private var publishSession: PublishDiscoverySession? = null

        /**
         * Picks one suite from the overlap of local and remote masks and returns a single bit, not
         * a mask.
         */
        private fun selectCipher(remoteMask: Int): Int {
            // Below API 33 the security-config path in requestNetwork is not used, so no cipher is
            // ever chosen there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return CIPHER_SUITE_NONE
            if (remoteMask == CIPHER_SUITE_NONE) return CIPHER_SUITE_NONE
            // Missing characteristics give a local mask of 0, so any remote mask yields
            // CIPHER_SUITE_NONE.
            val localMask = platform.characteristics?.supportedCipherSuites ?: 0
            val negotiated = localMask and remoteMask
            // Bit 1 is preferred over bit 2. For example, local 3 and remote 2 overlap in 2, and
            // bit 1 is clear, so 2 is returned. Local 3 and remote 3 overlap in 3, so 1 is
            // returned.
            return when {
                (negotiated and 1) != 0 -> 1
                (negotiated and 2) != 0 -> 2
                else -> CIPHER_SUITE_NONE
            }
        }

        /**
         * Safe to call twice because the field is nulled after closing.
         */
        fun close() {
            publishSession?.close()
            publishSession = null
        }

        // A null peerHandle requests the global network.
        private fun requestNetwork(
            peerHandle: PeerHandle?,
            announce: String?,
            retryPublishToken: Any,
            negotiatedCipher: Int = CIPHER_SUITE_NONE
        ): PublisherNetworkCallback? {
            // Capacity is checked before anything is built, so a refused request registers
            // nothing.
            if (!platform.canCreateDataPath()) {
                val peerDescription = announce ?: "global"
                InternalDittoLog.w(TAG, "Cannot accept connection from $peerDescription - no available data paths. ${platform.dataPathUsage}")
                return null
            }

            val localPublishSession = publishSession
            if (localPublishSession == null) {
                InternalDittoLog.w(TAG, "publish session null")
                return null
            }

            // A PeerHandle limits the network to that one peer. The session-only builder accepts
            // any peer of this publish session and needs API 31.
            val specifierBuilder = if (peerHandle != null) {
                WifiAwareNetworkSpecifier.Builder(localPublishSession, peerHandle)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    WifiAwareNetworkSpecifier.Builder(localPublishSession)
                } else {
                    InternalDittoLog.e(
                        TAG,
                        "Requested global network with too low of an Android version"
                    )
                    return null
                }
            }

            // With a negotiated cipher on API 33+, the passphrase goes through a security config
            // carrying that suite. Otherwise it is set directly. Both paths pin servicePort and
            // UDP.
            val networkSpecifier = if (negotiatedCipher != CIPHER_SUITE_NONE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                val securityConfig = WifiAwareDataPathSecurityConfig.Builder(negotiatedCipher)
                    .setPskPassphrase("dittoditto")
                    .build()
                specifierBuilder
                    .setDataPathSecurityConfig(securityConfig)
                    .setPort(servicePort)
                    .setTransportProtocol(UDP_PROTOCOL)
                    .build()
            } else {
                specifierBuilder
                    .setPskPassphrase("dittoditto")
                    .setPort(servicePort)
                    .setTransportProtocol(UDP_PROTOCOL)
                    .build()
            }

            val myNetworkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                .setNetworkSpecifier(networkSpecifier)
                .build()
            // Created before the request so the very object registered with ConnectivityManager is
            // the one returned and stored by the caller.
            val networkCallback =
                PublisherNetworkCallback(peerHandle, announce, retryPublishToken, negotiatedCipher)

            InternalDittoLog.d(
                TAG,
                "Requesting network \"$myAnnounce\" (peerHandle=$peerHandle, announce=$announce, port=$servicePort, transportProtocol=UDP($UDP_PROTOCOL), cipher=$negotiatedCipher)"
            )
            // Results arrive on backgroundHandler. On an exception, null is returned and the
            // callback was never registered, so callers must not store it.
            try {
                connMgr.requestNetwork(myNetworkRequest, networkCallback, backgroundHandler)
            } catch (e: Exception) {
                // This is probably because there are too many NetworkCallbacks
                InternalDittoLog.w(
                    TAG,
                    "Failed to request WiFi Aware network. There may be too many network callbacks, or leak in registered callbacks.", e
                )
                return null
            }
            return networkCallback
        }

        /**
         * Online is reported on the platform handler. After that, the session is kept so later
         * messages and network requests can use it.
         */
        override fun onPublishStarted(session: PublishDiscoverySession) {
            InternalDittoLog.i(TAG, "onPublishStarted(session)")
            platform.handler?.post {
                platform.serverAdvertisingStateChanged(
                    OnlineState.Online,
                    TransportCondition.Ok
                )
            }
            this.publishSession = session
        }

        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            val decodedString = String(message)
            InternalDittoLog.d(
                TAG,
                "onMessageReceived(\"$decodedString\", $peerHandle, bytes=${message.size})"
            )

            val localPublishSession = publishSession
            if (localPublishSession == null) {
                InternalDittoLog.w(TAG, "publish session null")
                return
            }

            // Splits on dots, not spaces. For example, "let_me_connect.A.5.cs=3" gives four parts:
            // the verb, announce A, term 5 and "cs=3".
            val splitBySpace = decodedString.split(".")
            if (splitBySpace.size == 2 && splitBySpace[0] == "connect") {
                // Legacy client - let them initiate.
                val theirAnnounce = splitBySpace[1]
                if (theirAnnounce.isEmpty()) {
                    return
                }
                // Recorded before the capacity check, so onServiceLost can still clean up a peer
                // that was refused.
                peerHandleToAnnounce[peerHandle] = theirAnnounce

                InternalDittoLog.d(
                    TAG,
                    "Handling legacy client (announce=$theirAnnounce, peerHandle=$peerHandle)"
                )

                if (!platform.canCreateDataPath()) {
                    InternalDittoLog.w(TAG, "Legacy client $theirAnnounce trying to connect but cannot accept - no available data paths. ${platform.dataPathUsage}")
                    return
                }

                // Legacy peers never carry cipher bits, so the default CIPHER_SUITE_NONE routes
                // them to the global or cipherless peer network.
                acceptConnectAttempt(theirAnnounce, peerHandle)

                // Let's tell them to connect to us.
                val ourReadyMessage = "ready.${myAnnounce}"
                InternalDittoLog.d(TAG, "Sending message $ourReadyMessage")

                try {
                    // The ready reply always uses message id 0. A send failure is only logged
                    // here, unlike the connect_ok path, which also counts an error.
                    publishSession?.sendMessage(peerHandle, 0, ourReadyMessage.toByteArray())
                } catch (e: Exception) {
                    InternalDittoLog.e(TAG, "Exception while trying to send message.")
                    InternalDittoLog.e(TAG, e)
                }
            } else if (splitBySpace.size >= 3) {
                if (splitBySpace[0] != "let_me_connect") {
                    InternalDittoLog.e(TAG, "Received unexpected message $decodedString")
                    return
                }

                val theirAnnounce = splitBySpace[1]
                if (theirAnnounce.isEmpty()) {
                    InternalDittoLog.e(TAG, "Received message with no announce $decodedString")
                    return
                }

                // A non-numeric term rejects the whole message before any state is changed.
                val theirElectionTermString = splitBySpace.getOrNull(2) ?: return
                val theirElectionTerm = theirElectionTermString.toIntOrNull()
                if (theirElectionTerm == null) {
                    InternalDittoLog.e(
                        TAG,
                        "Received invalid term number ${decodedString} ${theirElectionTermString}"
                    )
                    return
                }

                // The "cs=" part may sit anywhere among the split parts. A missing or unparsable
                // value gives CIPHER_SUITE_NONE.
                val defaultCipherErrorMessage = splitBySpace.firstOrNull { it.startsWith("cs=") }
                val rawCipherMask = defaultCipherErrorMessage?.removePrefix("cs=")?.toIntOrNull() ?: CIPHER_SUITE_NONE
                val knownCipherBits = 3
                // Only the two known bits are kept. For example, raw 6 becomes 6 and 3 = 2, which
                // triggers the warning, while raw 3 passes unchanged.
                val remoteCipherMask = rawCipherMask and knownCipherBits
                if (remoteCipherMask != rawCipherMask) {
                    InternalDittoLog.w(TAG, "let_me_connect from $theirAnnounce contained unknown cipher bits (raw=$rawCipherMask), using $remoteCipherMask")
                }
                val negotiatedCipher = selectCipher(remoteCipherMask)

                // A peer that doesn't send cipher bits (or sends 0) is marked as a legacy-cipher peer.
                if (rawCipherMask == CIPHER_SUITE_NONE) {
                    platform.markPeerAsLegacyCipher(theirAnnounce)
                }

                // Recorded for every well-formed let_me_connect, whether or not its term is
                // accepted below.
                peerHandleToAnnounce[peerHandle] = theirAnnounce

                InternalDittoLog.d(
                    TAG,
                    "Received let_me_connect $theirElectionTerm $theirAnnounce (remoteMask=$remoteCipherMask, cipher=$negotiatedCipher, legacy=${rawCipherMask == CIPHER_SUITE_NONE})"
                )

                // reschedule is set before the term comparison, so even an outdated request sets
                // it.
                val nodeElectState = platform.getNodeElectStateOrDefault(theirAnnounce)
                nodeElectState.reschedule = true

                // A term must be strictly newer than the stored one. With a stored term of 4, a
                // message carrying 4 is ignored and one carrying 5 is accepted.
                if (theirElectionTerm <= nodeElectState.term) {
                    InternalDittoLog.d(
                        TAG,
                        "Received let_me_connect - outdated, ignore their term: $theirElectionTerm my term: ${nodeElectState.term}"
                    )
                    return
                } else {
                    if (!platform.canCreateDataPath()) {
                        // We can't support anymore peer to peer connections
                        InternalDittoLog.w(TAG, "Received let_me_connect from $theirAnnounce but cannot accept - no available data paths. ${platform.dataPathUsage}")
                        return
                    }

                    // The network request is registered before connect_ok is sent, so the request
                    // is already in place when the peer receives the reply.
                    acceptConnectAttempt(theirAnnounce, peerHandle, negotiatedCipher)

                    // The chosen suite is echoed only when one was negotiated. For example, with
                    // cipher 1 the reply ends in ".5.cs=1" after the peer's term 5, and without
                    // one it ends in ".5".
                    val acceptElectionMsg = if (negotiatedCipher != CIPHER_SUITE_NONE) {
                        "connect_ok.${myAnnounce}.${theirElectionTerm}.cs=${negotiatedCipher}"
                    } else {
                        "connect_ok.${myAnnounce}.${theirElectionTerm}"
                    }

                    val messageId = msgIdCounter++

                    InternalDittoLog.d(
                        TAG,
                        "Received let_me_connect - accept, sending connect_ok msg ${acceptElectionMsg}"
                    )
                    InternalDittoLog.v(TAG, "Role negotiation: accepting term=$theirElectionTerm from announce=$theirAnnounce, transitioning to Server role, messageId=$messageId")

                    try {
                        localPublishSession.sendMessage(
                            peerHandle, messageId, acceptElectionMsg.toByteArray()
                        )
                    } catch (e: Exception) {
                        InternalDittoLog.w(TAG, "Exception sending connect_ok message for peer $theirAnnounce.", e)
                        // A failed send counts as an error only while no data path is confirmed.
                        if (!hasConfirmedNdp()) {
                            recordErrorEvent()
                        }
                    }
                    // The role switches to Server even if the send above threw.
                    nodeElectState.role = NodeRole.Server()
                }
            } else {
                // Messages with fewer than three parts that are not the legacy "connect" form are
                // dropped without logging.
                return
            }
        }

        override fun onServiceLost(peerHandle: PeerHandle, reason: Int) {
            // Removing the handle first means a repeated loss for the same handle finds nothing
            // and does nothing.
            val peerAnnounce = peerHandleToAnnounce.remove(peerHandle)
            InternalDittoLog.w(
                TAG,
                "onServiceLost (announce: $peerAnnounce, handle: $peerHandle, reason: $reason)"
            )
            peerAnnounce?.let {
                if (!hasConfirmedNdp()) {
                    recordErrorEvent()
                }
                // The peer is cleaned up in three steps: its network request and timeout, then its
                // data-path registration, then its election state, so a later let_me_connect
                // starts fresh.
                resetPeer(peerAnnounce)
                platform.unregisterDataPath(peerAnnounce)
                platform.clearNodeElectState(peerAnnounce)
            }
        }

        @SuppressLint("MissingPermission")
        override fun onSessionConfigFailed() {
            InternalDittoLog.e(TAG, "onSessionConfigFailed")
            if (discovery == null) {
                InternalDittoLog.w(TAG, "discovery callback null")
                return
            }

            platform.handler?.post {
                platform.serverAdvertisingStateChanged(
                    OnlineState.Offline,
                    TransportCondition.GenericFailure
                )
            }

            // Queue up a full reset of the server.
            platform.queueDelayedReset()
        }

        /**
         * Reports Offline with an Ok condition and queues no reset, unlike onSessionConfigFailed.
         */
        override fun onSessionTerminated() {
            platform.handler?.post {
                platform.serverAdvertisingStateChanged(
                    OnlineState.Offline,
                    TransportCondition.Ok
                )
            }
            InternalDittoLog.w(TAG, "onSessionTerminated")
        }

        override fun onMessageSendSucceeded(messageId: Int) {
            InternalDittoLog.d(TAG, "onMessageSendSucceeded (messageId: $messageId)")
        }

        /**
         * Covers both connect_ok and ready sends. It counts an error only while no data path is
         * confirmed.
         */
        override fun onMessageSendFailed(messageId: Int) {
            InternalDittoLog.w(TAG, "onMessageSendFailed (messageId: $messageId)")
            if (!hasConfirmedNdp()) {
                recordErrorEvent()
            }
        }

        /** Fallback path: retries the connect attempt without a cipher suite, using setPskPassphrase. */
        internal fun retryWithPskPassphrase(announce: String, peerHandle: PeerHandle) {
            // Passing CIPHER_SUITE_NONE means that on API 31+ this goes to the shared global
            // network rather than a new peer-specific one.
            acceptConnectAttempt(announce, peerHandle, CIPHER_SUITE_NONE)
        }

        /**
         * Examples of the routing: cipher 1 on API 33 gives a peer network with that suite. No
         * cipher on API 31+ gives the global network. No cipher on API 29 or 30 gives a cipherless
         * peer network.
         */
        private fun acceptConnectAttempt(
            theirAnnounce: String,
            peerHandle: PeerHandle,
            negotiatedCipher: Int = CIPHER_SUITE_NONE
        ) {
            // A negotiated cipher needs a peer-specific network.
            // Otherwise use a single global network on Android 12 and later.
            if (negotiatedCipher != CIPHER_SUITE_NONE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                preparePeerSpecificNetwork(theirAnnounce, peerHandle, negotiatedCipher)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                prepareGlobalNetwork()
            } else {
                preparePeerSpecificNetwork(theirAnnounce, peerHandle)
            }
        }

        private fun preparePeerSpecificNetwork(
            theirAnnounce: String,
            peerHandle: PeerHandle,
            negotiatedCipher: Int = CIPHER_SUITE_NONE
        ) {
            // An existing entry means an attempt is in flight or established, and replacing it
            // would orphan its callback and timeout.
            if (incoming[theirAnnounce] != null) {
                InternalDittoLog.d(TAG, "NDP already pending for $theirAnnounce, not replacing in-flight attempt")
                return
            }
            InternalDittoLog.i(
                TAG,
                "Requesting peer network (their announce: $theirAnnounce, peerHandle: $peerHandle, cipher=$negotiatedCipher)"
            )

            // Each attempt gets a fresh token, so cancelling one peer's timeout cannot cancel
            // another's.
            val retryToken = Any()
            val networkCallback = requestNetwork(peerHandle, theirAnnounce, retryToken, negotiatedCipher)

            if (networkCallback != null) {
                // Stored before the timeout is posted, so the timeout's resetPeer can always find
                // and unregister it.
                incoming[theirAnnounce] = IncomingPeer(networkCallback, retryToken)
                // If nothing cancels the timeout within five seconds, it unregisters the data path
                // and resets the peer.
                backgroundHandler.postDelayed({
                    InternalDittoLog.w(TAG, "Network requested but no signal received")
                    if (!hasConfirmedNdp()) {
                        recordErrorEvent()
                    }
                    platform.unregisterDataPath(theirAnnounce)
                    resetPeer(theirAnnounce)
                }, retryToken, 5000L)
            } else {
                // On a failed request, this still clears any handle mappings for the announce.
                resetPeer(theirAnnounce)
            }

            InternalDittoLog.d(TAG, "Current incoming: ${incoming.size}")
        }

        /**
         * Only one global network exists at a time. Later accepts reuse it until a timeout, onLost
         * or onUnavailable clears the field.
         */
        private fun prepareGlobalNetwork() {
            if (globalNetworkCallback != null) {
                InternalDittoLog.d(TAG, "Global network exists, skipping.")
            } else {
                InternalDittoLog.i(
                    TAG,
                    "Requesting global network, as one doesn't currently exist."
                )

                val retryToken = publisherToken
                // Assigned directly, so a failed request leaves the field null and the next accept
                // tries again.
                globalNetworkCallback = requestNetwork(null, null, retryToken)

                globalNetworkCallback?.let {
                    // The timeout unregisters and clears the global callback, so the next accept
                    // requests a new one.
                    backgroundHandler.postDelayed({
                        InternalDittoLog.w(
                            TAG,
                            "Network requested but no signal received"
                        )
                        if (!hasConfirmedNdp()) {
                            recordErrorEvent()
                        }
                        // Uses the same key that onAvailable registers for the global network.
                        platform.unregisterDataPath("global_publisher")
                        globalNetworkCallback?.let {
                            connMgr.unregisterNetworkCallback(it)
                            globalNetworkCallback = null
                        }
                    }, retryToken, 5000L)
                }
            }
        }
    }

    /**
     * Tracks one network request. A null announce marks the global network, which changes how loss
     * and unavailability are cleaned up.
     */
    inner class PublisherNetworkCallback(
        private val peerHandle: PeerHandle?,
        private val announce: String?,
        private val retryPublishToken: Any,
        private val negotiatedCipher: Int = CIPHER_SUITE_NONE
    ) : ConnectivityManager.NetworkCallback() {

        /**
         * Holds the last scope id reported, so onUnavailable and onLost can report its removal.
         */
        private var scopeId: Int? = null

        /**
         * Set once by onAvailable and never cleared. hasPendingNdp and hasConfirmedNdp read it,
         * possibly from other threads.
         */
        @Volatile
        var ndpConfirmed = false

        override fun onAvailable(network: Network) {
            InternalDittoLog.i(TAG, "Network onAvailable (announce: $announce, peerHandle: $peerHandle)")
            // Marking the path confirmed also suppresses error counting in every other callback
            // while this path is up.
            ndpConfirmed = true
            // Cancel the timeout now that the NDP is confirmed.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)

            // Reset the error counts with each success.
            platform.resetAllErrorCounts()

            // Cancel any pending full reset — we have a successful connection
            platform.cancelPendingReset()

            // The data-path key is the peer announce, or "global_publisher" for the shared
            // network, which matches what the loss paths unregister.
            if (announce != null) {
                this@WifiAwarePublisher.platform.registerDataPath(
                    announce, isPublisher = true
                )
            } else {
                this@WifiAwarePublisher.platform.registerDataPath(
                    "global_publisher", isPublisher = true
                )
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            val transportInfo = networkCapabilities.transportInfo
            // The scope id comes from the peer's IPv6 address. It is null when the transport info
            // is not Wi-Fi Aware info or carries no address.
            val currentScopeId = (transportInfo as? WifiAwareNetworkInfo)?.peerIpv6Addr?.scopeId
            InternalDittoLog.d(
                TAG,
                "Network onCapabilitiesChanged $networkCapabilities (announce: $announce, peerHandle: $peerHandle, scopeId: $scopeId)"
            )
            InternalDittoLog.v(TAG, "Publisher onCapabilitiesChanged: peerIpv6=${(transportInfo as? WifiAwareNetworkInfo)?.peerIpv6Addr}, port=${(transportInfo as? WifiAwareNetworkInfo)?.port}, transportProtocol=${(transportInfo as? WifiAwareNetworkInfo)?.transportProtocol}, newScopeId=$currentScopeId, prevScopeId=$scopeId")

            // Each non-null value is reported as added and replaces the stored id. The previously
            // stored id is not reported as removed here.
            currentScopeId?.let {
                platform.serverNetworkScopeIdAdded(scopeId = it.toUInt())
                scopeId = it
            }

            // Any capabilities update cancels the timeout, even one that arrives before
            // onAvailable.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            InternalDittoLog.d(
                TAG,
                "Network onLinkPropertiesChanged (announce: $announce, peerHandle: $peerHandle)"
            )
            // Link changes also count as a sign of progress, so the timeout is cancelled.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onUnavailable() {
            InternalDittoLog.w(
                TAG,
                "Network onUnavailable (announce: $announce, peerHandle: $peerHandle, cipher=$negotiatedCipher)"
            )
            // Cancelled first, so the timeout cannot run a second cleanup after this one.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)

            if (!hasConfirmedNdp()) {
                recordErrorEvent()
            }

            if (announce != null) {
                // resetPeer removes this callback from incoming before the retry, so
                // preparePeerSpecificNetwork does not see a stale entry and skip.
                resetPeer(announce)

                // If a cipher attempt failed, fall back to setPskPassphrase.
                if (negotiatedCipher != CIPHER_SUITE_NONE && peerHandle != null) {
                    InternalDittoLog.w(TAG, "Cipher NDP failed for $announce (cipher=$negotiatedCipher); marking legacy and retrying with setPskPassphrase")
                    platform.markPeerAsLegacyCipher(announce)
                    // The retry calls acceptConnectAttempt with CIPHER_SUITE_NONE, so on API 31+
                    // it lands on the global network.
                    discovery?.retryWithPskPassphrase(announce, peerHandle)
                }
            } else {
                // Global network failure — cannot retry without a PeerHandle
                unregisterNetworkCallback(this)
                // Clearing the field lets the next accept request a fresh global network.
                globalNetworkCallback = null
            }

            // Removal is reported only if onCapabilitiesChanged ever stored a scope id.
            scopeId?.let {
                platform.serverNetworkScopeIdRemoved(scopeId = it.toUInt())
            }
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            InternalDittoLog.d(
                TAG,
                "Network onBlockedStatusChanged (announce: $announce, peerHandle: $peerHandle, blocked: $blocked)"
            )
            // A blocked-status change cancels the timeout, like the other network events.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            InternalDittoLog.w(TAG, "Network onLosing (announce: $announce, peerHandle: $peerHandle)")
            // onLosing only cancels the timeout. Cleanup waits for onLost.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onLost(network: Network) {
            InternalDittoLog.w(TAG, "Network onLost (announce: $announce, peerHandle: $peerHandle, scopeId=${scopeId}, isGlobal=${announce == null})")
            // Cancelled first so the timeout cannot repeat the cleanup below.
            backgroundHandler.removeCallbacksAndMessages(retryPublishToken)

            if (announce != null) {
                // The data path is unregistered before resetPeer drops the incoming entry and
                // handle mappings.
                this@WifiAwarePublisher.platform.unregisterDataPath(announce)
                resetPeer(announce)
            } else {
                this@WifiAwarePublisher.platform.unregisterDataPath("global_publisher")
                unregisterNetworkCallback(this)
                globalNetworkCallback = null
            }
            // Removal is reported only for a scope id stored by onCapabilitiesChanged.
            scopeId?.let {
                platform.serverNetworkScopeIdRemoved(scopeId = it.toUInt())
            }
        }
    }
}
