/*
 * Advertises this app over Wi‑Fi Aware (NAN) as a publisher and accepts inbound data paths (NDPs)
 * from subscribers. It reports advertising state, scope ids and data‑path registrations to the
 * platform. setup() publishes with a PublisherDiscoveryCallback, which answers the "connect" and
 * "let_me_connect" handshake messages. acceptConnectAttempt then requests either one shared
 * accept‑any network (Android 12+) or one network per peer, each watched by a
 * PublisherNetworkCallback. All timers run on one main‑looper Handler and are keyed by token
 * objects, so each kind can be cancelled on its own. Error events pile up in a timestamp deque
 * that errorCount() prunes by age, and close() tears everything down and reports Offline.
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
 * The class needs Android 10; the accept‑any network and instant communication mode also check
 * Android 12 (S) and Android 13 (TIRAMISU) at runtime.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class WifiAwarePublisher(
    context: Context,
    private val hashedAppName: String,
    private val servicePort: Int,
    private val platform: WifiAwarePlatform,
) {

    /**
     * Wraps the network callback of one per‑peer data path; stored in incoming under the remote
     * peer's announce string.
     */
    data class IncomingPeer(
        val callback: PublisherNetworkCallback,
    )

    companion object {
        private const val TAG = "WifiAwarePublisher"
        /**
         * IP protocol number of UDP, passed to setTransportProtocol on every network specifier.
         */
        private const val UDP_PROTOCOL = 17

        /**
         * The refresh jitter is base / 3: with the 30 000 ms base it adds 0–9 999 ms, so each
         * refresh fires 30–40 s after the previous one.
         */
        private const val PUBLISH_REFRESH_JITTER_DIVISOR = 3L

        // A data-path request without confirmation counts as pending for this long.
        private const val NDP_PENDING_TIMEOUT_MS = 15_000L
    }

    /**
     * Keyed by the remote announce. Only preparePeerSpecificNetwork inserts entries, so on Android
     * 12+ this map stays empty and globalNetworkCallback tracks the data path instead.
     */
    private val incoming = ConcurrentHashMap<String, IncomingPeer>()
    private val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Prepended to the local announce in the service‑specific info; e.g. hashedAppName "abc" and
     * announce "X" advertise "dittoabc_X".
     */
    private val advertisingPrefix = "ditto$hashedAppName" + "_"

    private var publisherToken = Any()
    private val refreshToken = Any() // dedicated slot for periodic re-publish
    private val refreshUpdateGuardToken = Any() // watchdog for updatePublish()
    private val globalRotationToken = Any() // periodic global star re-init

    /**
     * Assigned only after publish() returns without throwing; onSessionConfigFailed ignores
     * failures while this is still null.
     */
    private var discovery: PublisherDiscoveryCallback? = null
    private var aware: WifiAwareSession? = null
    /**
     * Non‑null only after a successful setup(); refreshPublishSession rebuilds the identical
     * config from it.
     */
    private var publishedAnnounce: String? = null
    // Latched while an in-place updatePublish() is in flight; cleared by the
    // callbacks (onSessionConfigUpdated / onSessionConfigFailed) or a watchdog.
    @Volatile
    private var refreshUpdateInFlight = false

    /**
     * Shared accept-any network callback (star topology), used on Android 12+.
     * All inbound peers share this one callback and its scopeId.
     */
    private var globalNetworkCallback: PublisherNetworkCallback? = null
    /**
     * Supplies the message id of each connect_ok reply (the legacy ready reply always uses 0); a
     * plain Int increment, so it wraps past Int.MAX_VALUE.
     */
    private var msgIdCounter = 0

    /**
     * Every delayed task in this class runs on this handler, so the refresh, watchdog, retry and
     * rotation tasks never run at the same time as each other.
     */
    private val mainHandler = Handler(context.mainLooper)

    init {
        InternalDittoLog.d(TAG, "Init hashedAppName = $hashedAppName servicePort = $servicePort")
    }

    @SuppressLint("MissingPermission")
    fun setup(awareSession: WifiAwareSession, myAnnounce: String) {
        InternalDittoLog.d(TAG, "WifiAwarePublisher setup $myAnnounce $servicePort")
        val config = buildPublishConfig(myAnnounce)
        val disc = PublisherDiscoveryCallback(myAnnounce)
        try {
            awareSession.publish(config, disc, null)
            discovery = disc
            aware = awareSession
            publishedAnnounce = myAnnounce
            schedulePublishRefresh()
        } catch (e: SecurityException) {
            InternalDittoLog.e(TAG, "SecurityException when attempting to publish WiFi Aware session. A required permission is missing from the app manifest or has been denied. WiFi Aware will be disabled. Please check your AndroidManifest.xml or disable WiFi Aware in DittoTransportConfig. <https://talveno.com/link/android-permissions>", e)
            throw e
        }
    }

    /**
     * Shared by setup() and each refresh, so updatePublish() re‑applies exactly the settings of
     * the first publish.
     */
    private fun buildPublishConfig(myAnnounce: String): PublishConfig {
        val advertisingInfo = "$advertisingPrefix$myAnnounce"
        val builder = PublishConfig.Builder()
            .setServiceName(hashedAppName)
            .setServiceSpecificInfo(advertisingInfo.toByteArray())
            .setTerminateNotificationEnabled(true)
        // Instant communication mode is turned on only when both checks pass; a null
        // characteristics object counts as unsupported.
        val effectiveBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            platform.getCharacteristics()?.isInstantCommunicationModeSupported == true
        ) {
            // band 2: ScanResult.WIFI_BAND_5_GHZ
            builder.setInstantCommunicationModeEnabled(true, 2)
        } else {
            builder
        }
        InternalDittoLog.v(TAG, "PublishConfig: serviceName=$hashedAppName, advertisingInfo=$advertisingInfo")
        return effectiveBuilder.build()
    }

    // Re-issues the NAN publish in place via PublishDiscoverySession.updatePublish() — not a new
    // publish() — so the pubSubId is preserved.
    @SuppressLint("MissingPermission")
    private fun refreshPublishSession(): Boolean {
        // Returns true only when updatePublish() was issued. It returns false when setup never
        // succeeded, when any data path is confirmed or still pending, when onPublishStarted has
        // not yet supplied a session, or when the call throws.
        val myAnnounce = publishedAnnounce ?: return false
        // Don't refresh while hosting or negotiating any NDP.
        if (hasConfirmedNdp() || hasPendingNdp()) {
            InternalDittoLog.v(TAG, "Skipping publish refresh - hosting or negotiating a data path")
            return false
        }

        // publishSession stays null until onPublishStarted runs, so a refresh before that point
        // does nothing.
        val session = discovery?.publishSession ?: return false
        InternalDittoLog.i(TAG, "Refreshing publish session via updatePublish (pubSubId preserved)")
        return try {
            // Latched until the config-update callback or the watchdog clears it.
            refreshUpdateInFlight = true
            // The 5 s watchdog clears only the flag. It is keyed by refreshUpdateGuardToken so
            // that clearRefreshUpdateInFlight can cancel it when the real callback arrives.
            mainHandler.postDelayed(
                { refreshUpdateInFlight = false },
                refreshUpdateGuardToken,
                5_000L,
            ) // watchdog in case the callback is dropped
            session.updatePublish(buildPublishConfig(myAnnounce)) // re-apply full config
            true
        } catch (e: Exception) {
            // Drops the latch and its watchdog, so a later onSessionConfigFailed is handled as a
            // genuine publish failure.
            clearRefreshUpdateInFlight()
            InternalDittoLog.e(TAG, "updatePublish failed", e)
            false
        }
    }

    /**
     * Returns true only if a refresh was in flight; onSessionConfigFailed relies on this to tell
     * the two kinds of failure apart. It also cancels the pending watchdog.
     */
    private fun clearRefreshUpdateInFlight(): Boolean {
        if (!refreshUpdateInFlight) return false
        refreshUpdateInFlight = false
        mainHandler.removeCallbacksAndMessages(refreshUpdateGuardToken)
        return true
    }

    /**
     * Removing the token first keeps at most one pending refresh even if this is called
     * repeatedly. The loop re‑arms itself whatever the refresh returns, until close() removes
     * refreshToken.
     */
    private fun schedulePublishRefresh() {
        // Cancel any pending refresh, then re-arm with a random jitter.
        mainHandler.removeCallbacksAndMessages(refreshToken)
        val base = 30_000L
        // nextLong's upper bound is exclusive: nextLong(0, 10 000) gives 0–9 999, so the delay
        // lies in 30 000–39 999 ms.
        val delay = base + ThreadLocalRandom.current().nextLong(0L, base / PUBLISH_REFRESH_JITTER_DIVISOR)
        mainHandler.postDelayed({
            refreshPublishSession()
            schedulePublishRefresh()
        }, refreshToken, delay)
    }

    // One-shot publish refresh without waiting for the periodic timer. No-ops if there's no
    // active session; the NDP gate inside refreshPublishSession() still applies.
    fun refreshSession(): Boolean = refreshPublishSession()

    /**
     * Cancels every timer first so none fires during teardown. It then unregisters all per‑peer
     * and global network callbacks and closes the publish session. Offline is reported on the
     * platform handler, and only if the platform returns one.
     */
    fun close() {
        mainHandler.removeCallbacksAndMessages(publisherToken)
        mainHandler.removeCallbacksAndMessages(refreshToken)
        mainHandler.removeCallbacksAndMessages(refreshUpdateGuardToken)
        mainHandler.removeCallbacksAndMessages(globalRotationToken)

        // ConcurrentHashMap iterators tolerate resetPeer removing entries during the loop.
        for (entry in incoming) {
            resetPeer(entry.key)
        }

        // Clearing the field also turns any later retireGlobalNetwork post from this callback into
        // a no‑op, because of its identity check.
        globalNetworkCallback?.let { unregisterNetworkCallback(it) }
        globalNetworkCallback = null

        try {
            discovery?.close()
        } catch (e: Exception) {
            InternalDittoLog.e(TAG, "Exception while closing discovery session")
            InternalDittoLog.e(TAG, e)
        }

        platform.getHandler()?.post {
            platform
                .serverAdvertisingStateChanged(
                    onlineState = OnlineState.Offline,
                    transportCondition = TransportCondition.Ok,
                )
        }
    }

    /**
     * ConnectivityManager throws IllegalArgumentException for a callback that is not registered.
     * Swallowing it makes double unregistration harmless; this happens when resetPeer follows a
     * replaced entry or a timeout.
     */
    private fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        try {
            connMgr.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
            InternalDittoLog.w(TAG, "Callback already unregistered.")
        }
    }

    /**
     * True if any per‑peer or global request is still unconfirmed and younger than
     * NDP_PENDING_TIMEOUT_MS.
     */
    fun hasPendingNdp(): Boolean {
        if (incoming.values.any { it.callback.ndpPending }) return true
        return globalNetworkCallback?.ndpPending == true
    }

    /**
     * True if any per‑peer callback or the global callback has seen its data path come up.
     */
    fun hasConfirmedNdp(): Boolean {
        if (incoming.values.any { it.callback.ndpConfirmed }) return true
        return globalNetworkCallback?.ndpConfirmed == true
    }

    /**
     * Returns true only when an entry existed. Unknown or already removed announces cause no side
     * effects, so repeated calls from onLost, onUnavailable and the retry timeout are harmless.
     */
    fun resetPeer(announce: String): Boolean {
        InternalDittoLog.d(TAG, "resetPeer($announce)")
        val peer = incoming.remove(announce)
        peer?.let {
            InternalDittoLog.d(TAG, "resetPeer($announce): clearing callback")
            unregisterNetworkCallback(it.callback)
        }
        return peer != null
    }

    /**
     * Records [num] error events at the current time. [errorCount] counts the ones that
     * happened within the platform's recent-error duration.
     *
     * Calling multiple times adds to the amount of recorded errors.
     */
    fun recordErrorEvent(num: Int = 1) {
        // All num events share one timestamp; num of 0 or less gives an empty range and records
        // nothing.
        val now = SystemClock.elapsedRealtime()
        for (i in 1..num) {
            // Oldest events stay at the front so errorCount() can prune them.
            recentErrors.addLast(now)
        }
    }

    /** Returns the amount of recent error events that happened. */
    fun errorCount(): Int {
        // Pruning from the front works because addLast with elapsedRealtime keeps the deque in
        // non‑decreasing order. Example: a 60 000 ms window, now = 100 000 and entries 30 000 and
        // 50 000. The first is 70 000 old and is removed; the second is 50 000 old, so the loop
        // stops and the count is 1. An entry exactly one window old is kept.
        val now = SystemClock.elapsedRealtime()
        while (true) {
            val front = recentErrors.peekFirst() ?: break
            if (now - front > platform.getRecentErrorDurationMs()) {
                recentErrors.removeFirst()
            } else {
                break
            }
        }
        return recentErrors.size
    }

    // Timestamps of recent error events.
    private var recentErrors = ConcurrentLinkedDeque<Long>()

    /**
     * Drops every recorded timestamp, so errorCount() returns 0 until new errors are recorded.
     */
    fun resetErrorCount() {
        recentErrors.clear()
    }

    /**
     * One instance per network request; a null announce marks the shared accept‑any (global)
     * network, a non‑null one a per‑peer network. retryPublishToken keys the requester's 5 s
     * no‑signal timeout, and every callback event below cancels it, because any event proves the
     * request got a response.
     */
    inner class PublisherNetworkCallback(
        private val peerHandle: PeerHandle?,
        private val announce: String?,
        private val retryPublishToken: Any,
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * The last scope id reported to the platform; kept so the same id can be reported as
         * removed later.
         */
        private var scopeId: Int? = null

        // Time the data-path request was made; used to tell whether it is still pending.
        private val requestedAtMs = SystemClock.elapsedRealtime()

        // Set once the data path is confirmed up; read by hasConfirmedNdp().
        @Volatile var ndpConfirmed: Boolean = false

        /**
         * Example: a request made at 1 000 ms is pending at 10 000 ms (9 000 < 15 000). At 17 000
         * ms it no longer counts even if never confirmed, so a stuck request stops blocking
         * publish refreshes.
         */
        val ndpPending: Boolean
            get() = !ndpConfirmed &&
                SystemClock.elapsedRealtime() - requestedAtMs < NDP_PENDING_TIMEOUT_MS

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            // transportInfo is null or of another type for non‑Aware networks, in which case no
            // scope id is derived.
            @Suppress("DEPRECATION")
            val networkInfo = networkCapabilities.transportInfo as? WifiAwareNetworkInfo
            // scopeId might not have valid value at onAvailable stage
            val newScopeId =
                networkInfo
                    ?.peerIpv6Addr
                    ?.let {
                        // Inet6Address reports scope id 0 when it has none; the scoped interface
                        // index is then used. If both are missing, newScopeId is null and nothing
                        // is reported.
                        if (it.scopeId != 0) it.scopeId else it.scopedInterface?.index
                    }
            InternalDittoLog.d(
                TAG,
                "Network onCapabilitiesChanged $networkCapabilities (announce: $announce, peerHandle: $peerHandle, scopeId: $scopeId)",
            )

            // The id is reported as added on every capabilities change that yields one, not only
            // when it differs from the previous value.
            if (newScopeId != null) {
                platform.serverNetworkScopeIdAdded(newScopeId.toUInt())
                scopeId = newScopeId
                // onAvailable is not guaranteed to fire on globally shared network,
                // so scopeId validity is used as latest indicator of successful connection
                if (announce == null && !ndpConfirmed) {
                    ndpConfirmed = true
                    platform.notifyNdpEstablished()
                    scheduleGlobalRotation()
                }
            }

            mainHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        /**
         * A per‑peer network counts as confirmed right here. The data path is registered under the
         * peer's announce, or under "global_publisher", the same key that retireGlobalNetwork
         * unregisters.
         */
        override fun onAvailable(network: Network) {
            InternalDittoLog.i(TAG, "Network onAvailable (announce: $announce, peerHandle: $peerHandle)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)
            if (announce != null) {
                ndpConfirmed = true // per-peer path up
                platform.notifyNdpEstablished()
            } else {
                // Global/accept-any network: confirmation waits for the first attach,
                // signalled by a valid scopeId in onCapabilitiesChanged.
                InternalDittoLog.d(
                    TAG,
                    "Accept-any network is listening; awaiting first attach",
                )
            }
            announce?.let { platform.registerDataPath(it, isServer = true) }
                ?: run { platform.registerDataPath("global_publisher", isServer = true) }
        }

        /**
         * The request could not be satisfied. It records one error, then drops the per‑peer entry
         * or retires the global network. For the global case, retireGlobalNetwork has already
         * nulled scopeId, so the final removal only fires for per‑peer callbacks.
         */
        override fun onUnavailable() {
            InternalDittoLog.w(TAG, "Network onUnavailable (announce: $announce, peerHandle: $peerHandle)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)

            recordErrorEvent()
            announce?.let { resetPeer(it) }
                ?: run {
                    // Global/accept-any star lost its data path.
                    retireGlobalNetwork()
                }

            scopeId?.let { platform.serverNetworkScopeIdRemoved(it.toUInt()) }
        }

        /**
         * Unregisters immediately and reports the scope id removed at most once, because it is
         * nulled afterwards. The field is cleared on the main thread, and only if it still holds
         * this instance, so a stale callback cannot wipe a newer global network. The rotation
         * timer is cancelled and the "global_publisher" data path unregistered.
         */
        internal fun retireGlobalNetwork() {
            unregisterNetworkCallback(this)
            scopeId?.let {
                platform.serverNetworkScopeIdRemoved(it.toUInt())
                scopeId = null
            }
            mainHandler.post {
                if (globalNetworkCallback === this) {
                    globalNetworkCallback = null
                    mainHandler.removeCallbacksAndMessages(globalRotationToken)
                    platform.unregisterDataPath("global_publisher")
                }
            }
        }

        /**
         * Each rotation retires the star 30 s after confirmation. A new global network is
         * requested only when the next connect message reaches prepareGlobalNetwork.
         */
        internal fun scheduleGlobalRotation() {
            // Only ever arm the rotation for the currently registered global callback.
            if (globalNetworkCallback !== this) return
            mainHandler.removeCallbacksAndMessages(globalRotationToken)
            val interval = 30_000L
            mainHandler.postDelayed({
                InternalDittoLog.i(TAG, "Rotating star after ${interval}ms to re-pair")
                retireGlobalNetwork()
            }, globalRotationToken, interval)
        }

        /**
         * Same handling as onUnavailable, except that a per‑peer path is unregistered from the
         * platform here. For the global case the unregistering happens inside retireGlobalNetwork.
         */
        override fun onLost(network: Network) {
            InternalDittoLog.w(TAG, "Network onLost (announce: $announce, peerHandle: $peerHandle)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)

            recordErrorEvent()
            announce?.let {
                platform.unregisterDataPath(it)
                resetPeer(it)
            } ?: run {
                // Global/accept-any star lost its data path.
                retireGlobalNetwork()
            }

            scopeId?.let { platform.serverNetworkScopeIdRemoved(it.toUInt()) }
        }

        /**
         * Like the two overrides below it, this only logs and cancels the no‑signal timeout;
         * blocked state does not change tracking.
         */
        override fun onBlockedStatusChanged(
            network: Network,
            blocked: Boolean,
        ) {
            InternalDittoLog.d(TAG, "Network onBlockedStatusChanged (announce: $announce, peerHandle: $peerHandle, blocked: $blocked)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) {
            InternalDittoLog.d(TAG, "Network onLinkPropertiesChanged (announce: $announce, peerHandle: $peerHandle)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)
        }

        override fun onLosing(
            network: Network,
            maxMsToLive: Int,
        ) {
            InternalDittoLog.w(TAG, "Network onLosing (announce: $announce, peerHandle: $peerHandle)")
            mainHandler.removeCallbacksAndMessages(retryPublishToken)
        }
    }

    /**
     * Created once per setup(). It holds the publish session from onPublishStarted onward and
     * turns handshake messages into network requests.
     */
    inner class PublisherDiscoveryCallback(
        private val myAnnounce: String,
    ) : DiscoverySessionCallback() {
        internal var publishSession: PublishDiscoverySession? = null

        /**
         * Nulling the session makes later network requests and incoming messages on this callback
         * bail out.
         */
        fun close() {
            publishSession?.close()
            publishSession = null
        }

        /**
         * Returns null when the platform has no free data path, when the publish session has not
         * started, when a global network is asked for below Android 12, or when requestNetwork
         * throws. Otherwise it returns the registered callback, which the caller must store so it
         * can be unregistered.
         */
        private fun requestNetwork(
            peerHandle: PeerHandle?,
            announce: String?,
            retryPublishToken: Any,
        ): PublisherNetworkCallback? {
            // Check resource tracker - if we can't create data paths, reject
            if (!platform.canCreateDataPath()) {
                InternalDittoLog.w(TAG, "Cannot accept connection from ${announce ?: "global"} - no available data paths. ${platform.getDataPathUsage()}")
                return null
            }

            val publishSession = this.publishSession ?: run {
                InternalDittoLog.w(TAG, "publish session null")
                return null
            }
            val specifier: WifiAwareNetworkSpecifier.Builder =
                if (peerHandle != null) {
                    // Network bound to the given peer.
                    WifiAwareNetworkSpecifier.Builder(publishSession, peerHandle)
                } else {
                    // Accept-any (global) network that all peers connect into; needs Android 12+.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        WifiAwareNetworkSpecifier.Builder(publishSession)
                    } else {
                        InternalDittoLog.e(TAG, "Requested global network with too low of an Android version")
                        return null
                    }
                }
            // Every network uses the same PSK passphrase and carries servicePort and UDP as the
            // transport details sent to the peer.
            val myNetworkSpecifier =
                specifier
                    .setPskPassphrase("dittoditto")
                    .setPort(servicePort)
                    .setTransportProtocol(UDP_PROTOCOL)
                    .build()

            val myNetworkRequest =
                NetworkRequest
                    .Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    .setNetworkSpecifier(myNetworkSpecifier)
                    .build()

            val callback = PublisherNetworkCallback(peerHandle, announce, retryPublishToken)

            InternalDittoLog.d(TAG, "Requesting network \"$myAnnounce\" (peer handle: $peerHandle)")
            try {
                // No timeout is passed; each caller's own 5 s postDelayed covers the case where no
                // callback ever arrives.
                connMgr.requestNetwork(myNetworkRequest, callback)
                return callback
            } catch (e: Exception) {
                InternalDittoLog.w(TAG, "Failed to request WiFi Aware network. There may be too many network callbacks, or leak in registered callbacks.", e)
                return null
            }
        }

        /**
         * Online is posted before the session is stored. Until this runs, incoming messages are
         * dropped and refreshes are skipped.
         */
        override fun onPublishStarted(session: PublishDiscoverySession) {
            InternalDittoLog.i(TAG, "onPublishStarted(session)")
            platform.getHandler()?.post {
                platform.serverAdvertisingStateChanged(OnlineState.Online, TransportCondition.Ok)
            }
            this.publishSession = session
        }

        override fun onMessageReceived(
            peerHandle: PeerHandle,
            message: ByteArray,
        ) {
            // Messages are split on "."; the accepted forms are "connect.<announce>" and
            // "let_me_connect.<announce>.<term>". An announce containing "." yields extra parts
            // and the message is dropped.
            val m = String(message)
            InternalDittoLog.d(TAG, "onMessageReceived(\"$m\", $peerHandle)")
            val publishSession =
                this.publishSession ?: run {
                    InternalDittoLog.w(TAG, "publish session null")
                    return
                }

            val parts = m.split(".")

            // Legacy connect handshake
            if (parts.count() == 2 && parts[0] == "connect") {
                val announce = parts[1]
                if (announce.isEmpty()) {
                    return
                }
                InternalDittoLog.d(TAG, "Handling legacy client $announce")

                // Check if we can accept this connection before starting the handshake
                if (!platform.canCreateDataPath()) {
                    InternalDittoLog.w(TAG, "Legacy client $announce trying to connect but cannot accept - no available data paths. ${platform.getDataPathUsage()}")
                    return
                }

                acceptConnectAttempt(announce, peerHandle)

                val readyMessage = "ready.$myAnnounce"
                InternalDittoLog.d(TAG, "Sending message $readyMessage")
                try {
                    this@PublisherDiscoveryCallback.publishSession?.sendMessage(
                        peerHandle,
                        0,
                        readyMessage.toByteArray(),
                    )
                } catch (e: Exception) {
                    InternalDittoLog.e(TAG, "Exception while trying to send message.")
                    InternalDittoLog.e(TAG, e)
                }
                return
            }
            // Any other part count, such as a two‑part message not starting with "connect", is
            // silently ignored.
            if (parts.count() != 3) {
                return
            }

            if (parts[0] != "let_me_connect") {
                InternalDittoLog.e(TAG, "Received unexpected message $m")
                return
            }
            val announce = parts[1]
            if (announce.isEmpty()) {
                InternalDittoLog.e(TAG, "Received message with no announce $m")
                return
            }
            val termString = parts.getOrNull(2) ?: return
            val term =
                termString.toIntOrNull() ?: run {
                    InternalDittoLog.e(TAG, "Received invalid term number $m $termString")
                    return
                }

            InternalDittoLog.d(TAG, "Received let_me_connect $term $announce")
            // reschedule is set even when the request is later ignored. The term must be strictly
            // greater than the stored one: with stored term 4, term 4 is ignored and term 5 is
            // accepted.
            val nodeElectState = platform.getNodeElectStateOrDefault(announce)
            nodeElectState.reschedule = true
            if (term <= nodeElectState.term) {
                InternalDittoLog.d(TAG, "Received let_me_connect - outdated, ignore their term: $term my term: ${nodeElectState.term}")
                return
            }

            // Check if we can accept this connection before proceeding
            if (!platform.canCreateDataPath()) {
                InternalDittoLog.w(TAG, "Received let_me_connect from $announce but cannot accept - no available data paths. ${platform.getDataPathUsage()}")
                return
            }

            // The network request is started before replying "connect_ok.<myAnnounce>.<term>", and
            // only then is the node's role set to server.
            acceptConnectAttempt(announce, peerHandle)
            val acceptElectionMsg = "connect_ok.$myAnnounce.$term"
            val currentMsgIdCounter = msgIdCounter++
            InternalDittoLog.d(
                TAG,
                "Received let_me_connect - accept, sending connect_ok msg $acceptElectionMsg",
            )

            publishSession.sendMessage(peerHandle, currentMsgIdCounter, acceptElectionMsg.toByteArray())
            nodeElectState.role =
                NodeRole.Server()
        }

        override fun onServiceLost(
            peerHandle: PeerHandle,
            reason: Int,
        ) {
            InternalDittoLog.w(TAG, "onServiceLost, reason: $reason")
        }

        @SuppressLint("MissingPermission")
        override fun onSessionConfigFailed() {
            InternalDittoLog.e(TAG, "onSessionConfigFailed")
            // A refused in-place refresh keeps the existing session; otherwise this is a
            // publish failure.
            if (clearRefreshUpdateInFlight()) {
                InternalDittoLog.w(
                    TAG,
                    "Publish refresh refused; keeping the existing session",
                )
                platform.notifySessionRefreshRejected("publisher")
                return
            }
            // Null here means setup() has not stored the callback, so there is no session to
            // reset.
            if (discovery == null) {
                InternalDittoLog.w(TAG, "discovery callback null")
                return
            }
            // Publisher session config failed
            platform.getHandler()?.post {
                platform.serverAdvertisingStateChanged(
                    OnlineState.Offline,
                    TransportCondition.GenericFailure,
                )
            }

            // Ask the platform to reset the session after a delay.
            platform.queueDelayedReset()
        }

        // In-place refresh succeeded.
        override fun onSessionConfigUpdated() {
            // Clears the latch and cancels its watchdog, so the next refresh can latch again.
            InternalDittoLog.i(TAG, "onSessionConfigUpdated() - publish refreshed in place")
            clearRefreshUpdateInFlight()
        }

        /**
         * Reports Offline with condition Ok; unlike onSessionConfigFailed, no reset is queued
         * here.
         */
        override fun onSessionTerminated() {
            platform.getHandler()?.post {
                platform
                    .serverAdvertisingStateChanged(
                        onlineState = OnlineState.Offline,
                        transportCondition = TransportCondition.Ok,
                    )
            }

            InternalDittoLog.w(TAG, "onSessionTerminated")
        }

        override fun onMessageSendSucceeded(messageId: Int) {
            InternalDittoLog.d(TAG, "onMessageSendSucceeded (messageId: $messageId)")
        }

        /**
         * Each failed send counts as one error event toward errorCount().
         */
        override fun onMessageSendFailed(messageId: Int) {
            InternalDittoLog.w(TAG, "onMessageSendFailed (messageId: $messageId)")
            recordErrorEvent()
        }

        private fun acceptConnectAttempt(
            announce: String,
            peerHandle: PeerHandle,
        ) {
            // On Android 12+ all peers share one accept‑any network, so announce and peerHandle
            // are used only on the older per‑peer path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                prepareGlobalNetwork()
            } else {
                preparePeerSpecificNetwork(announce, peerHandle)
            }
        }

        /**
         * Called on the pre‑Android 12 path. put() replaces any earlier entry for the same
         * announce and its old callback is unregistered, so each announce keeps at most one live
         * request. A failed request removes any stale entry instead.
         */
        private fun preparePeerSpecificNetwork(
            announce: String,
            peerHandle: PeerHandle,
        ) {
            InternalDittoLog.i(TAG, "Requesting peer network (their announce: $announce, peerHandle: $peerHandle)")

            val retryPublishToken = Any()
            val callback = requestNetwork(peerHandle, announce, retryPublishToken)

            if (callback != null) {
                incoming.put(announce, IncomingPeer(callback))?.let { unregisterNetworkCallback(it.callback) }
            } else {
                resetPeer(announce)
            }

            // The signal may never be sent if OS doesn't see any peer available,
            // so we should retry as soon as possible
            mainHandler.postDelayed(
                {
                    InternalDittoLog.w(TAG, "Network requested but no signal received")
                    // One silent request counts as ten error events in errorCount(); this is
                    // recorded even when no callback was created.
                    recordErrorEvent(10)

                    // Maybe the peer has disconnected already, we don't want to wait to reconnecting.
                    callback?.let {
                        resetPeer(announce)
                    }
                },
                retryPublishToken,
                5_000L,
            )

            InternalDittoLog.d(TAG, "Current incoming: ${incoming.size}")
        }

        /**
         * Keeps at most one global network. If requestNetwork returns null the field stays null,
         * so the next connect message tries again.
         */
        private fun prepareGlobalNetwork() {
            if (globalNetworkCallback != null) {
                InternalDittoLog.d(TAG, "Global network exists, skipping.")
                return
            }

            InternalDittoLog.i(TAG, "Requesting global network, as one doesn't currently exist.")

            val retryPublishToken = Any()
            globalNetworkCallback = requestNetwork(null, null, retryPublishToken)

            // Release the request if no network signal arrives in time.
            mainHandler.postDelayed({
                // Fires only if no callback event cancelled it within 5 s. It then unregisters the
                // global callback and clears the field so the next connect message can request a
                // fresh one.
                InternalDittoLog.w(TAG, "Network requested but no signal received")
                recordErrorEvent(10)

                globalNetworkCallback?.let {
                    connMgr.unregisterNetworkCallback(it)
                    globalNetworkCallback = null
                }
            }, retryPublishToken, 5_000L)
        }
    }
}
