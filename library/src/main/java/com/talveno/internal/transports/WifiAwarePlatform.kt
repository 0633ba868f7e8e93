/*
 * Connects Android's Wi-Fi Aware service to a native transport reached through FFI. Construction
 * reads tuning parameters from the native handle, registers client and server callback tables
 * along with a stable self reference, and then posts doAttach to a private background thread. Once
 * a session is attached, it asks the native side to go online and replays any remembered searching
 * or advertising, creating a WifiAwareSubscriber (client) or WifiAwarePublisher (server) on that
 * session; those objects and the native layer then report peer and network events back through the
 * forwarding methods. Connection maps, per-role error trackers and a cooldown-guarded stop/start
 * reset detect and recover from a stuck stack. Retries and resets wait on the main looper under
 * two separate tokens, so stop() and close() can cancel each group on its own.
 */
package com.talveno.internal.transports

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.Characteristics
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import androidx.annotation.RequiresApi

import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.WifiAwareClientCallbacks
import com.talveno.dittoffi.WifiAwareServerCallbacks
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_bool
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_u64
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_WIFI_SUBSYSTEM_RESET_ENABLED_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_INSTANT_COMMUNICATION_ENABLED_NAME
import com.talveno.dittoffi.ditto_add_wifi_aware_transport
import com.talveno.dittoffi.ditto_wifi_aware_server_advertising_state_changed
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_appeared
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_disappeared
import com.talveno.dittoffi.ditto_wifi_aware_client_scanning_state_changed
import com.talveno.dittoffi.ditto_wifi_aware_client_network_did_create
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_did_not_connect
import com.talveno.dittoffi.ditto_wifi_aware_client_go_online_request
import com.talveno.dittoffi.ditto_wifi_aware_transport_free_handle
import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_WifiAwarePlatformEvent
import com.talveno.dittoffi.jvm.jvm
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.useContents

import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Needs API 29 or newer. Constructing an instance starts its background thread. When the native
 * handle can be acquired and the device has the feature, it also registers the transport and
 * begins attaching. close() stops everything and tears down the native handle and the thread.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class WifiAwarePlatform constructor(
    private val context: Context,
    private val unownedDittoHandle: UnownedCPointer<CDitto>,
    private val manager: WeakReference<DittoWifiAwareManager>,
) : Closeable,
    ArcStableReference.Owner {
    /**
     * Set in onAttached, which runs on the main thread because attach() is given a null handler.
     * It is read from other threads, and stop() closes it and sets it to null. Its presence is
     * what lets searching and advertising proceed instead of scheduling a retry.
     */
    @Volatile
    var awareSession: WifiAwareSession? = null
    /**
     * Checked once at construction. When false, init registers no transport and start() never
     * attaches.
     */
    val wifiAwareIsSupported =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)

    /**
     * True only between a successful onAttached and the next stop(). isStale uses it to recognise
     * a live session that has lost both its publisher and its subscriber.
     */
    @Volatile
    internal var isStarted: Boolean = false

    /**
     * Makes close() run once, and tells a late onAttached to close the session it receives rather
     * than keep it.
     */
    @Volatile
    private var closed: Boolean = false

    /**
     * Non-null only after setup() succeeded on the current session. While it is set,
     * doClientStartSearching builds no second subscriber.
     */
    @Volatile
    private var wifiAwareSubscriber: WifiAwareSubscriber? = null

    /**
     * Non-null only after setup() succeeded. While it is set, doServerStartAdvertising builds no
     * second publisher and returns false.
     */
    @Volatile
    private var wifiAwarePublisher: WifiAwarePublisher? = null
    /**
     * Set true by start() when the feature is present, and false by stop().
     */
    @Volatile
    internal var isIntendedToRun = false

    /**
     * Used only as an identity token for messages. removeCallbacksAndMessages(retryToken) drops
     * every pending attach, search and advertise retry at once and leaves queued resets alone.
     */
    private var retryToken = Any()

    /**
     * A separate token for reset messages, so that clearing retries in
     * restorePreviousAdvertisingScanningStates or doAttach never cancels a queued reset.
     */
    private var resetToken = Any()
    /**
     * Remembered search arguments. Non-null means searching is wanted (isSearching). It is set
     * before the subscriber exists so that a later attach can replay it, and it is cleared only by
     * clientStopSearching or a missing handler.
     */
    private var clientSearchingParams: ClientSearchingParams? = null
    /**
     * Unlike the search params, this is recorded only after doServerStartAdvertising returns true.
     * It is also what serverStartAdvertising compares against to skip identical requests.
     */
    private var serverAdvertisingParams: ServerAdvertisingParams? = null
    /**
     * Captured from the manager on each successful availability check in doAttach.
     * getDataPathUsage reads it on API 33+ for the supported data path count.
     */
    internal var characteristics: Characteristics? = null

    val isSearching get() = clientSearchingParams != null
    val isAdvertising get() = serverAdvertisingParams != null
    /**
     * Per-peer state keyed by the announce string. Entries persist across stop() and are removed
     * only through clearNodeElectState.
     */
    private val announceToNodeElectState = ConcurrentHashMap<String, NodeElectState>()

    /**
     * Peers that have been marked as using the legacy cipher.
     */
    private val legacyCipherPeers = ConcurrentHashMap.newKeySet<String>()

    /**
     * Time of last WiFi Aware reset. Used to enforce cooldown and prevent reset storms.
     * Initialized to (now - cooldown) so the first reset is always allowed immediately.
     */
    private var lastResetTimestamp = (SystemClock.elapsedRealtime() - 7000)

    /**
     * Time when going online was last requested. isStale() only reports a session without
     * publisher/subscriber as stale once this was long enough ago that retries should have fired.
     */
    private var goOnlineRequestedAt: Long = 0L

    /**
     * Reentrancy guard for resetWifiAware(). Set true when a reset is queued, cleared when
     * the reset completes or is cancelled. Prevents stacking duplicate delayed resets.
     */
    @Volatile
    private var pendingReset: Boolean = false

    /**
     * Timestamp when a reset was first deferred due to in-flight NDPs. Nulled when the reset
     * actually fires or when cancelled. Caps the deferral so the reset eventually proceeds.
     */
    @Volatile
    private var pendingResetEnqueuedAt: Long? = null

    /**
     * Announce to elapsedRealtime at the time of the client-side Connected update. Its size,
     * together with connectedServer, decides isStale's first check and hasActiveConnections.
     */
    private var connectedClient: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
    /**
     * Server-side counterpart of connectedClient, filled by serverUpdatePeer. Both maps are
     * cleared by stop().
     */
    private var connectedServer: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

    /**
     * Tracks active data paths for self, as publisher and as subscriber. Only used when
     * HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT is false.
     */
    private var activeDataPaths: ConcurrentHashMap<String, DataPathInfo> = ConcurrentHashMap()

    /**
     * Runs on the main looper and hosts every delayed retry and reset, as well as restore and
     * clientCreateNetwork.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * Holds maxErrorCount plus the publisher and subscriber error trackers. The trackers are
     * swapped in when a publisher or subscriber is created and set to null when one is closed, so
     * only live objects count.
     */
    internal val staleness = WifiAwareStalenessDetector()

    /**
     * Stays -1 unless init reads the system parameter; updateParameterU64 can change it later and
     * pushes the new value into the live trackers.
     */
    var recentErrorDurationMs: Long = -1

    /**
     * System parameter: Maximum concurrent data paths. Only used when HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT
     * is false. Default: 4 for older devices that don't support system queries.
     */
    private var maxDataPathsForOlderDevices: Long = 4

    /**
     * Defaults to false and is overwritten from a system parameter in init. Only when it is true
     * does resetWifiAware try to toggle Wi-Fi.
     */
    private var enableWifiSubsystemReset: Boolean = false

    /**
     * Defaults to true and keeps that value when init cannot acquire the native handle.
     */
    internal var instantCommunicationEnabled: Boolean = true

    /**
     * Dedicated looper thread for attach, goOfflineRequest and peer resets. close() quits it as
     * its last posted step.
     */
    private var backgroundThread: HandlerThread

    /**
     * Becomes null when close()'s final task runs. Every caller checks for null: start() then
     * posts nothing, and the start-searching and start-advertising paths give up.
     */
    internal var handler: Handler? = null

    /**
     * Holds the native transport handle created by addWifiAwareTransport. The lambda is the free
     * function used when the handle is released, and each forwarding method retains it around its
     * FFI call.
     */
    private val handle =
        MutableArcClosable<CPointer<TransportHandle_WifiAwarePlatformEvent>> {
            ditto_wifi_aware_transport_free_handle(it)
        }

    /**
     * Passed to the native side as the context pointer, together with retain and release
     * functions, so native code can hold this object across callbacks.
     */
    override val arcStableReference: ArcStableReference<WifiAwarePlatform> = ArcStableReference(this)

    /**
     * Order matters here. The thread and handler must exist before start() posts doAttach, and the
     * parameters are read before the transport is registered. If tryAcquire returns null,
     * everything after that is skipped and the defaults remain.
     */
    init {
        InternalDittoLog.d(TAG, "Init")
        // The looper exists only after start(), so the Handler is built afterwards.
        backgroundThread = HandlerThread("ditto-wifi-aware")
        backgroundThread.start()
        this.handler = Handler(backgroundThread.looper)

        // The acquired pointer is used only inside this block; release in finally balances the
        // acquire even if an FFI call throws.
        unownedDittoHandle.tryAcquire()?.let { pointer ->
            try {
                val dittoHandle = pointer
                // Max error count: how many failed connection attempts before considering subsystem stale
                staleness.maxErrorCount =
                    dittoffi_ditto_get_system_parameter_u64(
                        dittoHandle,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME,
                    ).useContents {
                        // Takes the success field of the returned struct as the value, converted
                        // to Long.
                        this.success.toLong()
                    }
                // Recent error duration: time window for counting recent errors (ms)
                recentErrorDurationMs =
                    dittoffi_ditto_get_system_parameter_u64(
                        dittoHandle,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME,
                    ).useContents {
                        this.success.toLong()
                    }
                // Max data paths for older devices (< Android 12), where system API not available
                maxDataPathsForOlderDevices =
                    dittoffi_ditto_get_system_parameter_u64(
                        dittoHandle,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME,
                    ).useContents {
                        this.success.toLong()
                    }
                // WiFi subsystem reset: only done when the app is profile owner
                enableWifiSubsystemReset =
                    dittoffi_ditto_get_system_parameter_bool(
                        dittoHandle,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_WIFI_SUBSYSTEM_RESET_ENABLED_NAME,
                    ).useContents {
                        success
                    }
                // Instant communication mode
                instantCommunicationEnabled =
                    dittoffi_ditto_get_system_parameter_bool(
                        dittoHandle,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_INSTANT_COMMUNICATION_ENABLED_NAME,
                    ).useContents {
                        this.success
                    }
                InternalDittoLog.v(
                    TAG,
                    "System parameters: maxErrorCount=${staleness.maxErrorCount}, " +
                        "recentErrorDurationMs=$recentErrorDurationMs, " +
                        "maxDataPathsOlderDevices=$maxDataPathsForOlderDevices, " +
                        "enableWifiSubsystemReset=$enableWifiSubsystemReset, " +
                        "instantComm=$instantCommunicationEnabled, " +
                        "hasSystemDataPathTracking=$HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT",
                )

                // Without the feature, the handle is never set, so every forwarding method later
                // finds no arcClosable and does nothing.
                if (!wifiAwareIsSupported) {
                    InternalDittoLog.e(TAG, "Device DOES NOT support WiFi Aware, skipping setup")
                } else {
                    InternalDittoLog.d(TAG, "Device supports WiFi Aware")
                    // Registered before start() so that the goOnlineRequest after attaching finds
                    // a handle to send through.
                    addWifiAwareTransport(pointer)
                    start()
                }
            } finally {
                unownedDittoHandle.release()
            }
        }
    }

    /**
     * Replaces the stored state and returns the previous one, which is null when the announce was
     * new, so the caller can see the transition.
     */
    fun updateNodeElectState(
        announce: String,
        state: NodeElectState,
    ): NodeElectState? {
        val oldState = announceToNodeElectState[announce]
        InternalDittoLog.d(TAG, "NodeRole($announce) $oldState => $state")
        announceToNodeElectState[announce] = state
        return oldState
    }

    fun getNodeElectState(announce: String) = announceToNodeElectState[announce]

    /**
     * Stores a fresh default when none exists, so later calls for the same announce return that
     * same instance.
     */
    fun getNodeElectStateOrDefault(announce: String) = announceToNodeElectState.getOrPut(announce) { NodeElectState() }

    /**
     * Check if the WiFi Aware subsystem is in a stale state.
     *
     * The subsystem is considered stale if:
     * - The maximum error count threshold is exceeded, AND
     * - There are no active connections
     *
     * This detects when the subsystem is stuck and unable to create new connections.
     *
     * @return True if the subsystem is in a stale state and should be reset
     */
    fun isStale(): Boolean {
        // Any live client or server connection means the stack is working, so nothing below is
        // consulted.
        val connectionCount = connectedClient.size + connectedServer.size
        if (connectionCount > 0) {
            InternalDittoLog.v(TAG, "isStale: false (active connections: clients=${connectedClient.size}, servers=${connectedServer.size})")
            return false
        }

        // For 7000 ms after a reset, nothing is reported stale, which gives the restarted session
        // time to come up. Example: a reset at 100000 and a check at 105000 gives 5000 < 7000, so
        // the result is false.
        val timeSinceReset = SystemClock.elapsedRealtime() - lastResetTimestamp
        if (timeSinceReset < RESET_COOLDOWN_MS) {
            return false
        }

        // A started session without publisher and subscriber is stale once going online
        // was requested long enough ago that the retries should have recreated them.
        if (isStarted && awareSession != null &&
            wifiAwarePublisher == null && wifiAwareSubscriber == null
        ) {
            // goOnlineRequestedAt is stamped by restore, which onAttached always calls, so it is
            // set whenever isStarted is true. Example: stamped at 50000 and checked at 58000 gives
            // 8000 > 7000, so the result is stale.
            val timeSinceGoOnline = SystemClock.elapsedRealtime() - goOnlineRequestedAt
            val threshold = 7000L
            if (timeSinceGoOnline > threshold) {
                InternalDittoLog.w(
                    TAG,
                    "Session started but no publisher/subscriber \u2014 detected stale state.",
                )
                return true
            }
        }

        // Otherwise the error-count detector decides, given a connection count that is always 0 at
        // this point.
        val stale = staleness.isStale(connectionCount)
        if (stale) {
            InternalDittoLog.w(
                TAG,
                "Detected stale Wi-Fi Aware subsystem. " +
                    "publisher=${staleness.publisherTracker?.errorCount()}, " +
                    "subscriber=${staleness.subscriberTracker?.errorCount()}, " +
                    "maxErrorCount=${staleness.maxErrorCount}",
            )
        } else {
            InternalDittoLog.v(TAG, "isStale: false (no threshold exceeded)")
        }
        return stale
    }

    /**
     * Order matters. The closed flag goes first so that a late onAttached discards its session.
     * Both token groups are cancelled so no retry or reset restarts anything. stop() posts
     * goOfflineRequest to the background handler before the teardown task is posted, and FIFO
     * order then sends the offline request before the handle is released and the thread quits.
     */
    override fun close() {
        InternalDittoLog.d(TAG, "WiFi aware shutting down")
        // Repeated calls return here, so teardown runs once.
        if (closed) {
            InternalDittoLog.d(TAG, "Already closed, returning.")
            return
        }
        closed = true
        mainHandler.removeCallbacksAndMessages(retryToken)
        mainHandler.removeCallbacksAndMessages(resetToken)
        stop()
        handler?.post {
            removeWifiAwareTransport()
            handler = null
            backgroundThread.quit()
        }
    }

    /**
     * Runs on the background thread from start(), or on the main thread when a retry fires. While
     * permissions are missing, it reschedules itself every 5000 ms under retryToken until they are
     * granted or the retries are cancelled.
     */
    @SuppressLint("MissingPermission")
    fun doAttach() {
        InternalDittoLog.d(TAG, "doAttach")
        val permissions =
            DittoSyncPermissions(context).missingWiFiAwarePermissions()
        if (!permissions.isEmpty()) {
            InternalDittoLog.e(
                TAG,
                "Ditto WiFi Aware sync is restricted due to missing permissions. " +
                    "Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions(). " +
                    "<https://sync.example/link/android-permissions>",
            )
            mainHandler.postDelayed({
                doAttach()
            }, retryToken, RETRY_DELAY_MS)
            return
        }

        // When the service is missing or reports unavailable, the method only logs and schedules
        // no retry.
        val wifiAwareManager =
            context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
        if (wifiAwareManager?.isAvailable == true) {
            characteristics = wifiAwareManager.characteristics
            // A pending attach retry is now pointless, so it is dropped.
            mainHandler.removeCallbacksAndMessages(retryToken)

            // Keeps an existing session instead of attaching a second one.
            if (awareSession != null) {
                InternalDittoLog.d(TAG, "doAttach - already attached")
                return
            }

            // On API 31+, attaching waits until at least one data path, one publish slot and one
            // subscribe slot are free. A null resources object counts as none and leads to a retry
            // after 5000 ms.
            if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
                val resources = wifiAwareManager.availableAwareResources
                val hasDataPaths = resources != null && resources.availableDataPathsCount > 0
                val hasPublishSlots = resources != null && resources.availablePublishSessionsCount > 0
                val hasSubscribeSlots = resources != null && resources.availableSubscribeSessionsCount > 0
                if (!hasDataPaths || !hasPublishSlots || !hasSubscribeSlots) {
                    InternalDittoLog.d(
                        TAG,
                        "doAttach: NAN resources not yet available " +
                            "(dataPaths=${resources?.availableDataPathsCount}, " +
                            "pub=${resources?.availablePublishSessionsCount}, " +
                            "sub=${resources?.availableSubscribeSessionsCount}), " +
                            "retrying in 5000ms",
                    )
                    mainHandler.postDelayed({
                        doAttach()
                    }, retryToken, RETRY_DELAY_MS)
                    return
                }
            }

            // The pending attach callback holds only a weak reference, so it does not keep this
            // object alive. If the object is gone or closed when the callback runs, the session is
            // closed at once so it is not left open.
            val weakThis = WeakReference(this)
            try {
                wifiAwareManager.attach(
                    object : AttachCallback() {
                        override fun onAttached(session: WifiAwareSession) {
                            val platform = weakThis.get()
                            if (platform == null || platform.closed) {
                                session.close()
                                return
                            }
                            // The session is stored before goOnlineRequest and restore, because
                            // the start-searching and start-advertising paths read awareSession
                            // and would otherwise schedule a retry instead.
                            platform.awareSession = session
                            platform.isStarted = true
                            platform.goOnlineRequest()
                            platform.restorePreviousAdvertisingScanningStates()
                        }

                        // Only logs. No retry is scheduled from here, so another attach needs a
                        // new start() or reset.
                        override fun onAttachFailed() {
                            InternalDittoLog.e(TAG, "WiFi Aware attach failed")
                        }
                    },
                    null,
                )
            } catch (e: SecurityException) {
                // Logged once with no retry, which leaves the transport unattached.
                InternalDittoLog.e(
                    TAG,
                    "SecurityException when attempting to attach to WiFi Aware. " +
                        "A required permission is missing from the app manifest or has been denied. " +
                        "WiFi Aware will be disabled. " +
                        "Please check your AndroidManifest.xml or disable WiFi Aware in DittoTransportConfig. " +
                        "<https://sync.example/link/android-permissions>",
                    e,
                )
            }
        } else {
            InternalDittoLog.d(TAG, "WiFi Aware not available")
        }
    }

    /**
     * The local retain keeps the self pointer valid while the native call stores it, and the
     * release in finally balances that local retain. The native side then manages its own
     * references through the retain and release functions passed alongside.
     */
    private fun addWifiAwareTransport(ditto: CPointer<CDitto>) {
        val selfPtr = arcStableReference.retain()
        try {
            ditto_add_wifi_aware_transport(
                ditto,
                WifiAwareClientCallbacks.cValue(
                    wifiAwarePlatformClientStartSearching_cptr,
                    wifiAwarePlatformClientStopSearching_cptr,
                    wifiAwarePlatformClientCreateNetwork_cptr,
                    wifiAwarePlatformClientUpdatePeer_cptr,
                ),
                WifiAwareServerCallbacks.cValue(
                    wifiAwarePlatformServerStartAdvertising_cptr,
                    wifiAwarePlatformServerStopAdvertising_cptr,
                    wifiAwarePlatformServerUpdatePeer_cptr,
                    wifiAwarePlatformUpdateParameterU64_cptr,
                ),
                selfPtr.asCPointer(),
                ArcStableReference.StableReferenceUsageScope.retain,
                ArcStableReference.StableReferenceUsageScope.release,
            ).also {
                // The returned native handle is stored so the forwarding methods and
                // removeWifiAwareTransport can reach it.
                handle.set(it)
            }
        } finally {
            arcStableReference.release()
        }
    }

    /**
     * Runs on the background thread as part of close(). After this, forwarding methods that find
     * no live arcClosable do nothing.
     */
    private fun removeWifiAwareTransport() {
        handle.release()
    }

    /**
     * pendingReset stays true until resetWifiAware finishes, cancelPendingReset runs, or stop()
     * clears it, so repeated calls within that span queue nothing more.
     */
    fun queueDelayedReset() {
        InternalDittoLog.w(TAG, "queueDelayedReset()")
        if (pendingReset) {
            // A reset is already queued; don't stack another one.
            return
        }
        pendingReset = true
        InternalDittoLog.w(TAG, "reset queued in 5000ms")
        // Queued under resetToken so that cancelPendingReset, stop() and close() can drop it.
        mainHandler.postDelayed({
            resetWifiAware()
        }, resetToken, 5000L)
    }

    /**
     * Cancel a pending reset. Called once an NDP is established so that a queued
     * stop()/start() doesn't fire in the middle of a live data-path connection.
     */
    fun cancelPendingReset() {
        // Does nothing when no reset was queued.
        if (!pendingReset) return
        InternalDittoLog.d(TAG, "cancelPendingReset(): NDP established, cancelling queued reset")
        mainHandler.removeCallbacksAndMessages(resetToken)
        pendingReset = false
        pendingResetEnqueuedAt = null
    }

    /**
     * goOnlineRequestedAt is stamped on the calling thread at once, which starts isStale's 7000 ms
     * grace window. The replay itself runs on the main thread.
     */
    fun restorePreviousAdvertisingScanningStates() {
        InternalDittoLog.d(TAG, "restorePreviousAdvertisingScanningStates")

        goOnlineRequestedAt = SystemClock.elapsedRealtime()

        this.mainHandler.post {
            // Drops pending start retries so they do not race with this replay.
            this.mainHandler.removeCallbacksAndMessages(retryToken)
            clientSearchingParams?.let {
                if (isSearching) {
                    // Calls doClientStartSearching rather than clientStartSearching, because the
                    // latter returns early whenever search params are already recorded.
                    doClientStartSearching(it.hashedAppName, it.localAnnounce)
                }
            }
            serverAdvertisingParams?.let {
                if (isAdvertising) {
                    doServerStartAdvertising(it.announce, it.hashedAppName, it.servicePort)
                }
            }
        }
    }

    /**
     * Returns true only when a new publisher was set up on the current session. It returns false
     * when there is no session (a retry is scheduled), when the handler is gone, when setup
     * throws, or when a publisher already exists.
     */
    private fun doServerStartAdvertising(
        announce: String,
        hashedAppName: String,
        servicePort: Int,
    ): Boolean {
        InternalDittoLog.d(TAG, "doServerStartAdvertising announce: $announce port: $servicePort")
        val localAwareSession = awareSession
        if (localAwareSession == null) {
            // The retry goes through serverStartAdvertising so that the params are recorded once
            // it succeeds.
            mainHandler.postDelayed({
                serverStartAdvertising(
                    announce,
                    hashedAppName,
                    servicePort,
                )
            }, retryToken, RETRY_DELAY_MS)
            return false
        }
        if (wifiAwarePublisher == null) {
            val bgHandler = handler ?: run {
                InternalDittoLog.e(TAG, "Background handler is null, cannot start publisher")
                return false
            }

            val publisher =
                WifiAwarePublisher(
                    context,
                    hashedAppName,
                    servicePort,
                    this,
                    bgHandler,
                )
            try {
                publisher.setup(localAwareSession, announce)
                // The publisher is kept only after setup succeeds. If setup throws, the field and
                // the tracker are left unchanged.
                wifiAwarePublisher = publisher
                staleness.publisherTracker = publisher.errorTracker
                return true
            } catch (e: Exception) {
                InternalDittoLog.e(TAG, e.toString())
            }
        }
        return false
    }

    /**
     * Forwarding pattern shared by the methods below. With no handle set, nothing happens.
     * retain() may return null, in which case the FFI call is skipped, and release always runs in
     * finally, even if the call throws.
     */
    fun serverAdvertisingStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    ditto_wifi_aware_server_advertising_state_changed(it, state, result)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Forwards a discovered peer's announce to the native client side.
     */
    fun clientPeerAppeared(announce: String) {
        InternalDittoLog.v(TAG, "clientPeerAppeared -> FFI: announce=$announce")
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    ditto_wifi_aware_client_peer_appeared(it, announce)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Forwards the loss of a peer's announce to the native client side.
     */
    fun clientPeerDisappeared(announce: String) {
        InternalDittoLog.v(TAG, "clientPeerDisappeared -> FFI: announce=$announce")
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    ditto_wifi_aware_client_peer_disappeared(it, announce)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Reports the client scanning state and its condition to the native side.
     */
    fun clientScanningStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    ditto_wifi_aware_client_scanning_state_changed(it, state, result)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Reports a created client network to the native side, with the scope id, the hostname and the
     * port to reach.
     */
    fun clientNetworkDidCreate(
        announce: String,
        scopeId: UInt,
        hostname: String,
        port: Int,
        protocol: Int,
    ) {
        InternalDittoLog.v(
            TAG,
            "clientNetworkDidCreate -> FFI: announce=$announce, scopeId=$scopeId, hostname=$hostname, " +
                "port=$port, protocol=$protocol (UDP=17, TCP=6)",
        )
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    // port is narrowed with toUShort, which keeps the low 16 bits. For example,
                    // 8080 passes unchanged, while 70000 would become 4464.
                    ditto_wifi_aware_client_network_did_create(
                        it,
                        announce,
                        scopeId,
                        hostname,
                        port.toUShort(),
                        protocol,
                    )
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Reported to the native side as a peer that did not connect.
     */
    fun clientNetworkDidNotCreate(announce: String) {
        InternalDittoLog.v(TAG, "clientNetworkDidNotCreate -> FFI: announce=$announce")
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    ditto_wifi_aware_client_peer_did_not_connect(it, announce)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * The params are recorded before any attempt, so the request survives a missing session and is
     * replayed after attaching. A second call while searching is ignored, even if its arguments
     * differ.
     */
    internal fun clientStartSearching(
        hashedAppName: String,
        localAnnounce: String,
    ) {
        InternalDittoLog.d(TAG, "clientStartSearching")
        if (isSearching) {
            InternalDittoLog.d(TAG, "clientStartSearching - skip due to already searching")
            return
        }

        clientSearchingParams =
            ClientSearchingParams(
                hashedAppName = hashedAppName,
                localAnnounce = localAnnounce,
            )

        doClientStartSearching(hashedAppName, localAnnounce)
    }

    /**
     * Without a session, it schedules clientStartSearching again after 5000 ms under retryToken. A
     * later attach also reaches this method through restore.
     */
    private fun doClientStartSearching(
        hashedAppName: String,
        localAnnounce: String,
    ) {
        InternalDittoLog.d(TAG, "doClientStartSearching")
        val localAwareSession = awareSession
        if (localAwareSession == null) {
            mainHandler.postDelayed({
                clientStartSearching(hashedAppName, localAnnounce)
            }, retryToken, RETRY_DELAY_MS)
            return
        }
        if (wifiAwareSubscriber == null) {
            val bgHandler = handler ?: run {
                InternalDittoLog.e(TAG, "Background handler is null, cannot start subscriber")
                // With the background thread gone, the search intent is forgotten so that
                // isSearching reports false.
                clientSearchingParams = null
                return
            }

            val subscriber =
                WifiAwareSubscriber(
                    context,
                    hashedAppName,
                    localAnnounce,
                    this,
                    bgHandler,
                )
            try {
                subscriber.setup(localAwareSession)
                wifiAwareSubscriber = subscriber
                staleness.subscriberTracker = subscriber.errorTracker
            } catch (e: Exception) {
                // On a setup failure, the subscriber stays null while the params remain, so the
                // next restore tries again.
                InternalDittoLog.e(TAG, e.toString())
            }
        }
    }

    /**
     * Synchronized alongside serverStopAdvertising, and also called from stop(). Clearing the
     * tracker keeps a closed subscriber's errors out of staleness checks.
     */
    @Synchronized
    internal fun clientStopSearching() {
        InternalDittoLog.d(TAG, "clientStopSearching")
        wifiAwareSubscriber?.close()
        wifiAwareSubscriber = null
        staleness.subscriberTracker = null
        clientSearchingParams = null
    }

    /**
     * Posted to the main thread. It does nothing if no subscriber exists when it runs.
     */
    internal fun clientCreateNetwork(announce: String) {
        this.mainHandler.post {
            wifiAwareSubscriber?.connect(announce)
        }
    }

    internal fun clientUpdatePeer(
        announce: String,
        status: ConnectState,
    ) {
        InternalDittoLog.d(TAG, "clientUpdatePeer($announce, $status)")
        when (status) {
            ConnectState.Connecting -> {
                Unit
            }

            ConnectState.Connected -> {
                // Records when the peer connected and clears the subscriber's errors, since a
                // connection shows it is working.
                connectedClient[announce] = SystemClock.elapsedRealtime()
                wifiAwareSubscriber?.resetErrorCount()
            }

            ConnectState.Disconnecting -> {
                Unit
            }

            ConnectState.Disconnected -> {
                // The peer leaves the connection map and all error counts restart. The
                // subscriber's per-peer reset runs later on the background thread, and not at all
                // if the handler is already null.
                connectedClient.remove(announce)
                resetAllErrorCounts()
                handler?.post {
                    wifiAwareSubscriber?.resetPeer(announce)
                }
            }
        }
    }

    /**
     * Only sets intent and posts doAttach. If close() has already nulled the handler, no attach
     * happens.
     */
    fun start() {
        if (!wifiAwareIsSupported) {
            InternalDittoLog.e(TAG, "Device DOES NOT support WiFi Aware; not starting")
        } else {
            isIntendedToRun = true
            handler?.post {
                doAttach()
            }
        }
    }

    /**
     * Pending retries and resets are cancelled first so that nothing reopens services midway.
     * Searching and advertising are stopped, which also clears their params, before the session
     * they were built on is closed. The offline request goes to the background thread.
     */
    fun stop() {
        mainHandler.removeCallbacksAndMessages(retryToken)
        mainHandler.removeCallbacksAndMessages(resetToken)
        pendingReset = false
        pendingResetEnqueuedAt = null
        isStarted = false
        isIntendedToRun = false
        clientStopSearching()
        serverStopAdvertising()
        connectedClient.clear()
        connectedServer.clear()
        legacyCipherPeers.clear()

        // Manual tracking applies only below API 31, so only that map needs clearing.
        if (!HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            activeDataPaths.clear()
            InternalDittoLog.d(TAG, "Cleared tracked data paths on stop")
        }

        awareSession?.close()
        awareSession = null
        handler?.post {
            goOfflineRequest()
        }
    }

    /**
     * Sends go-online to both the native server side and the native client side, using the same
     * retained pointer.
     */
    private fun goOnlineRequest() {
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    jvm.ditto_wifi_aware_server_go_online_request(it)
                    ditto_wifi_aware_client_go_online_request(it)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Sends go-offline to both sides. It is posted from stop(), so during close() it runs before
     * the handle is removed.
     */
    private fun goOfflineRequest() {
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    jvm.ditto_wifi_aware_server_go_offline_request(it)
                    jvm.ditto_wifi_aware_client_go_offline_request(it)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Returns true if the publisher or subscriber has an NDP handshake in progress.
     * Checked by resetWifiAware() before stopping services.
     */
    private fun hasPendingNdp(): Boolean =
        wifiAwarePublisher?.hasPendingNdp() == true || wifiAwareSubscriber?.hasPendingNdp() == true

    /**
     * Reached from queueDelayedReset or called directly. Example: with the last reset at 10000 and
     * now at 14000, 4000 < 7000, so it is rescheduled in 3000 ms.
     */
    fun resetWifiAware() {
        val now = SystemClock.elapsedRealtime()

        // Cooldown check comes first, before the NDP guard that sets pendingResetEnqueuedAt.
        val timeSinceLastReset = now - lastResetTimestamp
        if (timeSinceLastReset < RESET_COOLDOWN_MS) {
            val waitMs = RESET_COOLDOWN_MS - timeSinceLastReset
            InternalDittoLog.w(
                TAG,
                "Reset within cooldown \u2014 rescheduling in ${waitMs}ms " +
                    "(${timeSinceLastReset}ms since last reset, cooldown=7000ms)",
            )
            // Reschedule via resetToken (not retryToken): retryToken is cancelled by
            // restorePreviousAdvertisingScanningStates().
            mainHandler.postDelayed({ resetWifiAware() }, resetToken, waitMs)
            return
        }

        // Cooldown passed. Don't stop services mid-NDP handshake; recheck every 200ms,
        // but give up waiting after 12s.
        if (hasPendingNdp()) {
            // The deferral start time is fixed at the first deferral. Later 200 ms polls measure
            // against it, so after 12000 ms the reset proceeds even if an NDP is still pending.
            val enqueuedAt = pendingResetEnqueuedAt ?: now.also { pendingResetEnqueuedAt = it }
            if (now - enqueuedAt < PENDING_NDP_MAX_WAIT_MS) {
                InternalDittoLog.d(
                    TAG,
                    "Deferring reset: NDP handshake in progress, retrying in 200ms",
                )
                mainHandler.postDelayed({ resetWifiAware() }, resetToken, PENDING_NDP_POLL_MS)
                return
            }
            InternalDittoLog.w(TAG, "Proceeding with reset despite in-flight NDPs (max wait 12000ms exceeded)")
        }
        // Cleared so that a later deferral window starts fresh.
        pendingResetEnqueuedAt = null

        // Drops any other queued reset so that a duplicate does not run right after this one.
        mainHandler.removeCallbacksAndMessages(resetToken)
        InternalDittoLog.w(TAG, "Resetting WiFi Aware platform.")

        InternalDittoLog.v(
            TAG,
            "Reset state: connectedClients=${connectedClient.size}, " +
                "connectedServers=${connectedServer.size}, " +
                "activeDataPaths=${activeDataPaths.size}, " +
                "isSearching=$isSearching, isAdvertising=$isAdvertising",
        )

        // The Wi-Fi toggle happens before stop()/start(), so the new attach begins after Wi-Fi was
        // turned back on.
        if (enableWifiSubsystemReset) {
            resetWifiIfAllowed(context)
        }

        stop()
        start()
        // Stamped after the restart, so both the 7000 ms cooldown and isStale's grace period count
        // from now.
        lastResetTimestamp = SystemClock.elapsedRealtime()
        pendingReset = false
    }

    /**
     * Clears the reset cooldown so the next resetWifiAware() call proceeds immediately.
     */
    fun resetCooldown() {
        // Backdating by 7000 ms makes timeSinceLastReset at least 7000, so resetWifiAware's
        // cooldown check passes immediately.
        lastResetTimestamp = SystemClock.elapsedRealtime() - 7000
    }

    /**
     * Attempts to reset the WiFi subsystem by turning WiFi off and on again, to recover
     * from Wi-Fi Aware stack failures.
     *
     * WARNING: This is a drastic measure that:
     * - Is only done when the app is profile owner
     * - Disrupts WiFi connectivity for the user and other apps
     *
     * @param context Application context to get WiFi manager
     */
    private fun resetWifiIfAllowed(context: Context) {
        try {
            val devicePolicyManager =
                context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            // A missing DevicePolicyManager counts as not being the profile owner.
            val isProfileOwner = devicePolicyManager?.isProfileOwnerApp(context.packageName) ?: false

            InternalDittoLog.d(TAG, "Profile Owner status: $isProfileOwner")

            if (isProfileOwner) {
                val wifiManager =
                    context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                wifiManager?.let {
                    try {
                        InternalDittoLog.i(TAG, "Resetting WiFi subsystem with profile owner privileges")
                        // The boolean results of both calls are ignored, and an exception from
                        // either one is logged without stopping the reset.
                        it.setWifiEnabled(false)
                        it.setWifiEnabled(true)
                        InternalDittoLog.i(TAG, "WiFi reset completed successfully")
                    } catch (e: SecurityException) {
                        InternalDittoLog.w(TAG, "Security exception during WiFi reset: ${e.message}")
                    } catch (e: Exception) {
                        InternalDittoLog.e(TAG, "Failed to reset WiFi: ${e.message}")
                    }
                }
            } else {
                // WiFi reset requires profile owner privileges
                InternalDittoLog.i(TAG, "WiFi reset skipped - app is not profile owner")
            }
        } catch (e: Exception) {
            // Any failure here is logged, and resetWifiAware then continues with stop() and
            // start().
            InternalDittoLog.e(TAG, "Error checking profile owner status or resetting WiFi: ${e.message}")
        }
    }

    /**
     * Identical arguments are ignored. When a publisher already exists, doServerStartAdvertising
     * creates nothing and returns false, so the recorded params stay as they were.
     */
    internal fun serverStartAdvertising(
        announce: String,
        hashedAppName: String,
        servicePort: Int,
    ) {
        InternalDittoLog.d(TAG, "serverStartAdvertising $hashedAppName $servicePort")
        if (serverAdvertisingParams?.announce == announce &&
            serverAdvertisingParams?.hashedAppName == hashedAppName &&
            serverAdvertisingParams?.servicePort == servicePort
        ) {
            InternalDittoLog.d(
                TAG,
                "serverStartAdvertising $hashedAppName $servicePort - skip due to already advertising with the same parameters",
            )
            return
        }

        val started =
            doServerStartAdvertising(
                announce,
                hashedAppName,
                servicePort,
            )
        if (started) {
            serverAdvertisingParams =
                ServerAdvertisingParams(
                    announce = announce,
                    hashedAppName = hashedAppName,
                    servicePort = servicePort,
                )
        }
    }

    /**
     * Synchronized like clientStopSearching, and also called from stop(). Clearing the tracker
     * keeps a closed publisher's errors out of staleness checks.
     */
    @Synchronized
    internal fun serverStopAdvertising() {
        InternalDittoLog.d(TAG, "serverStopAdvertising")
        wifiAwarePublisher?.close()
        wifiAwarePublisher = null
        staleness.publisherTracker = null
        serverAdvertisingParams = null
    }

    internal fun serverUpdatePeer(
        announce: String,
        status: ConnectState,
    ) {
        InternalDittoLog.d(TAG, "serverUpdatePeer($announce, $status)")
        when (status) {
            ConnectState.Connecting -> Unit
            ConnectState.Connected -> {
                // Records when the peer connected and clears the publisher's error count.
                connectedServer[announce] = SystemClock.elapsedRealtime()
                wifiAwarePublisher?.resetErrorCount()
            }

            ConnectState.Disconnecting -> Unit
            ConnectState.Disconnected -> {
                // Unlike the client side, the publisher's per-peer reset runs here on the calling
                // thread before the map entry is removed.
                wifiAwarePublisher?.resetPeer(announce)
                connectedServer.remove(announce)
                resetAllErrorCounts()
            }
        }
    }

    /**
     * Handles a parameter pushed from the native side after startup.
     */
    internal fun updateParameterU64(
        parameter: dittoffi_wifi_aware_system_parameter_u64,
        value: ULong,
    ) {
        when (parameter) {
            dittoffi_wifi_aware_system_parameter_u64.MaxErrorCount -> {
                staleness.maxErrorCount = value.toLong()
            }

            dittoffi_wifi_aware_system_parameter_u64.RecentErrorDurationMs -> {
                recentErrorDurationMs = value.toLong()
                // New durations are pushed into any live trackers as well as the field.
                staleness.publisherTracker?.recentErrorDurationMs = value.toLong()
                staleness.subscriberTracker?.recentErrorDurationMs = value.toLong()
            }

            dittoffi_wifi_aware_system_parameter_u64.BackgroundMode -> {
                // The manager is held weakly, so the update is dropped if it is gone. Returning
                // early skips the error-count reset below.
                manager.get()?.updateBackgroundModeParam(value.toInt())
                return
            }
        }
        // Counts restart so that errors gathered under the old values do not trip the new
        // thresholds.
        staleness.resetAllErrorCounts()
    }

    /**
     * Forwards a server network scope id to the native side.
     */
    fun serverNetworkScopeIdAdded(scopeId: UInt) {
        InternalDittoLog.v(TAG, "serverNetworkScopeIdAdded -> FFI: scopeId=$scopeId")
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    jvm.ditto_wifi_aware_server_network_scope_id_added(it, scopeId)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Forwards removal of a server network scope id to the native side.
     */
    fun serverNetworkScopeIdRemoved(scopeId: UInt) {
        InternalDittoLog.v(TAG, "serverNetworkScopeIdRemoved -> FFI: scopeId=$scopeId")
        handle.arcClosable?.let { arcClosable ->
            val pointer = arcClosable.retain()
            try {
                pointer?.let {
                    jvm.ditto_wifi_aware_server_network_scope_id_removed(it, scopeId)
                }
            } finally {
                arcClosable.release()
            }
        }
    }

    /**
     * Drops the per-peer state, so getNodeElectStateOrDefault creates a fresh one next time.
     */
    fun clearNodeElectState(announce: String) {
        announceToNodeElectState.remove(announce)
    }

    /**
     * Mark a peer as using the legacy cipher.
     */
    fun markPeerAsLegacyCipher(announce: String) {
        // A set, so marking the same announce twice keeps a single entry. stop() clears it.
        legacyCipherPeers.add(announce)
    }

    /**
     * Remove a peer from the legacy cipher tracking.
     */
    fun removePeerFromLegacyCipher(announce: String) {
        legacyCipherPeers.remove(announce)
    }

    /**
     * Check if a peer is known to use the legacy cipher.
     */
    fun isPeerLegacyCipher(announce: String): Boolean {
        return legacyCipherPeers.contains(announce)
    }

    /**
     * Reset all error counts for fresh connection attempt.
     */
    fun resetAllErrorCounts() {
        // Restarts both trackers' counts, which isStale then reads.
        InternalDittoLog.d(TAG, "resetAllErrorCounts")
        staleness.resetAllErrorCounts()
    }

    /**
     * Check if there are any active WiFi Aware connections.
     */
    fun hasActiveConnections(): Boolean = connectedClient.isNotEmpty() || connectedServer.isNotEmpty()

    /**
     * False when no publisher exists.
     */
    fun hasPendingPublisherNdp(): Boolean = wifiAwarePublisher?.hasPendingNdp() ?: false

    companion object {
        /**
         * API 31 (Android 12) and newer report data path resources from the system. Below that,
         * activeDataPaths is counted by hand.
         */
        private val HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT = Build.VERSION.SDK_INT >= 31

        private const val TAG = "WifiAwarePlatform"
    }

    /**
     * Check if we can create additional data paths.
     * Uses the system's available data path count where supported (Android 12+),
     * otherwise the manually tracked count (via activeDataPaths).
     *
     * @return true if we can create more data paths, false if limit reached
     */
    fun canCreateDataPath(): Boolean {
        // On the system path, a missing manager or missing resources reads as 0 and gives false.
        // On the manual path, for example a maximum of 4 with 3 tracked gives true, and 4 tracked
        // gives false.
        return if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // Use system API for pool-based tracking
            val wifiAwareManager =
                context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            val availableDataPaths = wifiAwareManager?.availableAwareResources?.availableDataPathsCount ?: 0
            InternalDittoLog.d(TAG, "Data path availability check - system reports: $availableDataPaths available")
            availableDataPaths > 0
        } else {
            // Use manual tracking for older devices
            val currentCount = activeDataPaths.size
            InternalDittoLog.d(TAG, "Data path availability check - tracked: $currentCount/$maxDataPathsForOlderDevices")
            currentCount < maxDataPathsForOlderDevices
        }
    }

    /**
     * Register an active data path.
     * Called when a data path is established.
     */
    fun registerDataPath(
        announce: String,
        isPublisher: Boolean,
    ) {
        // Returns immediately on API 31+, where activeDataPaths is never filled.
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // Pool-based tracking don't need to register
            return
        }

        val dataPathInfo =
            DataPathInfo(
                announce,
                isPublisher,
            )
        // Keyed by announce, so registering the same peer again overwrites its entry and does not
        // raise the count.
        activeDataPaths[announce] = dataPathInfo
        InternalDittoLog.d(TAG, "Registered data path for $announce (${if (isPublisher) "publisher" else "subscriber"}), total: ${activeDataPaths.size}")
    }

    /**
     * Unregister an active data path.
     */
    fun unregisterDataPath(announce: String) {
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // Pool-based tracking don't need to unregister
            return
        }

        // An unknown announce leaves the map unchanged and logs nothing.
        val removed = activeDataPaths.remove(announce)
        if (removed != null) {
            InternalDittoLog.d(TAG, "Unregistered data path for $announce, remaining: ${activeDataPaths.size}")
        }
    }

    /**
     * Get human-readable data path usage.
     */
    val dataPathUsage: String get() {
        return if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // Show available and max supported data paths
            val wifiAwareManager =
                context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            val availableDataPaths = wifiAwareManager?.availableAwareResources?.availableDataPathsCount ?: 0
            // Reported as 0 below API 33 or before characteristics were captured.
            val maxDataPaths =
                if (Build.VERSION.SDK_INT >= 33) {
                    characteristics?.getNumberOfSupportedDataPaths() ?: 0
                } else {
                    0
                }
            "Data paths (self): $availableDataPaths available of $maxDataPaths max supported (system API)"
        } else {
            // Show tracked count and limit
            val current = activeDataPaths.size
            // Example: with a maximum of 4 and 1 tracked, this reads "1 active, 3 available of 4
            // max".
            val available = maxDataPathsForOlderDevices - current
            "Data paths (self): $current active, $available available of $maxDataPathsForOlderDevices max (manual tracking)"
        }
    }
}
