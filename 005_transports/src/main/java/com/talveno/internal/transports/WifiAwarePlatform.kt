/*
 * Bridges the Android Wi-Fi Aware framework and the core's native Wi-Fi Aware transport: the core
 * calls in through C callbacks registered at construction, and this class reports scanning,
 * advertising, peer and network events back through the transport handle. Construction reads
 * tuning parameters from the core, registers the transport and, on supported devices, posts an
 * attach to a dedicated background thread. A successful first attach asks the core to go online,
 * and searching and advertising then run through a WifiAwareSubscriber and a WifiAwarePublisher
 * built on the attached session. Retries and resets are posted to the main looper under two tokens
 * so stop and close can cancel them. Attach failures, session termination and staleness feed a
 * recovery ladder and a backoff-delayed reset that stops and restarts everything.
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
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_WIFI_SUBSYSTEM_RESET_ENABLED_NAME
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.WifiAwareClientCallbacks
import com.talveno.dittoffi.WifiAwareServerCallbacks
import com.talveno.dittoffi.ditto_add_wifi_aware_transport
import com.talveno.dittoffi.ditto_wifi_aware_client_go_online_request
import com.talveno.dittoffi.ditto_wifi_aware_client_network_did_create
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_appeared
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_did_not_connect
import com.talveno.dittoffi.ditto_wifi_aware_client_peer_disappeared
import com.talveno.dittoffi.ditto_wifi_aware_client_scanning_state_changed
import com.talveno.dittoffi.ditto_wifi_aware_server_advertising_state_changed
import com.talveno.dittoffi.ditto_wifi_aware_transport_free_handle
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_bool
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_u64
import com.talveno.dittoffi.dittoffi_wifi_aware_protocol
import com.talveno.dittoffi.dittoffi_wifi_aware_system_parameter_u64
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_WifiAwarePlatformEvent
import com.talveno.dittoffi.jvm.ditto_wifi_aware_client_go_offline_request
import com.talveno.dittoffi.jvm.ditto_wifi_aware_server_go_offline_request
import com.talveno.dittoffi.jvm.ditto_wifi_aware_server_go_online_request
import com.talveno.dittoffi.jvm.ditto_wifi_aware_server_network_scope_id_added
import com.talveno.dittoffi.jvm.ditto_wifi_aware_server_network_scope_id_removed
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction
import com.talveno.kotlinx.cinterop.useContents

import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Platform wrapper for Wi-Fi Aware API
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class WifiAwarePlatform(
    private val context: Context,
    private val unownedDittoHandle: UnownedCPointer<CDitto>,
    private val manager: WeakReference<DittoWifiAwareManager>,
) : Closeable, ArcStableReference.Owner {
    /**
     * Shared constants plus the API-level switch that decides whether data-path capacity comes
     * from the system or from the activeDataPaths map kept in this class.
     */
    companion object {
        private const val TAG = "WifiAwarePlatform"

        const val PUBLISH_REFRESH_INTERVAL_MS = 30_000L

        const val LINK_ROTATION_INTERVAL_MS = 30_000L

        // Determine at runtime if the system supports getting data path info; if not, track integer count
        private val HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    /**
     * Assigned once in init from the package manager feature check, before anything reads it, so
     * start() can refuse to attach on hardware without Wi-Fi Aware.
     */
    val wifiAwareIsSupported: Boolean

    // ---- Awareness ----
    var awareSession: WifiAwareSession? = null

    /**
     * Set by the first successful onAttached and cleared by stop(); while false, the next attach
     * sends go-online requests to the core, while true it replays the saved search and advertise
     * parameters instead.
     */
    internal var isStarted = false

    /**
     * Once set by close() it is never cleared, so a session delivered afterwards is closed in
     * onAttached and attach failures or terminations stop queueing resets.
     */
    private var closed = false

    // ---- Discovery sessions ----
    private var wifiAwareSubscriber: WifiAwareSubscriber? = null
    /**
     * At most one publisher and one subscriber exist at a time; the start paths only build a new
     * one when the field is null, and the stop paths close and null it.
     */
    private var wifiAwarePublisher: WifiAwarePublisher? = null

    /**
     * Hands out a generation per attach attempt so callbacks from an older attach can be told
     * apart and ignored, and so only one attach is in flight at once.
     */
    internal val attachGuard = WifiAwareAttachGuard()

    /**
     * Plain identity objects used only as tokens for mainHandler: retryToken groups the 5000 ms
     * attach, search and advertise retries, resetToken groups queued resets, so each group can be
     * cancelled without touching the other.
     */
    private var retryToken: Any = Object()
    private var resetToken: Any = Object()

    // ---- Search / Advertise state ----
    private var clientSearchingParams: ClientSearchingParams? = null
    /**
     * The parameters searching and advertising were last started with; null means not searching or
     * not advertising, which is what isSearching and isAdvertising report, and restore replays
     * these values.
     */
    private var serverAdvertisingParams: ServerAdvertisingParams? = null

    /**
     * Derived from the saved parameters, not from the discovery sessions, so a search whose
     * subscriber failed to set up still counts as searching.
     */
    val isSearching get() = clientSearchingParams != null
    val isAdvertising get() = serverAdvertisingParams != null

    /**
     * Captured on each attach that finds the manager available; getDataPathUsage reads it for the
     * supported data-path count and falls back to 0 while it is null.
     */
    internal var characteristics: Characteristics? = null

    // ---- Node Election ----
    private val announceToNodeElectState = ConcurrentHashMap<String, NodeElectState>()

    // ---- WiFi Aware Reset Handling ----
    private var lastResetTimestamp: Long = SystemClock.elapsedRealtime() - 7000
    /**
     * True from queueDelayedReset until resetWifiAware runs, so repeated failure signals collapse
     * into one queued reset. lastResetTimestamp starts 7000 ms in the past so the very first reset
     * is not blocked by the cooldown.
     */
    private var pendingReset: Boolean = false

    /**
     * The clock is injected as elapsedRealtime so the ladder measures time the same monotonic way
     * as the reset cooldown, unaffected by wall-clock changes.
     */
    private val recoveryLadder = WifiAwareRecoveryLadder(now = { SystemClock.elapsedRealtime() })

    /**
     * Announce to elapsedRealtime when the core reported the peer Connected; any entry in either
     * map makes isStale return false.
     */
    private var connectedClient = ConcurrentHashMap<String, Long>()
    private var connectedServer = ConcurrentHashMap<String, Long>()

    // Track both publisher and subscriber data paths
    private var activeDataPaths = ConcurrentHashMap<String, DataPathInfo>()

    /**
     * Main-looper handler that carries delayed retries and resets; the background handler below
     * carries attach and core requests.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * Threshold for isStale; starts at -1 and is replaced from the core in init and later by
     * updateParameterU64.
     */
    private var maxErrorCount: Long = -1L

    // Backoff for reset of WifiAware.
    private val consecutiveFailedResets = AtomicInteger(0)

    /**
     * Read from the core in init and updated through updateParameterU64; nothing else in this
     * class reads it.
     */
    var recentErrorDurationMs: Long = -1L

    // NOTE: For older devices without data path tracking, the default may be inaccurate.
    private var maxDataPathsForOlderDevices: Long = 4L

    /**
     * Read once in init; when true, resetWifiAware first toggles Wi-Fi through resetWifiIfAllowed
     * before stopping and restarting Wi-Fi Aware.
     */
    private var enableWifiSubsystemReset = false

    /**
     * Owned by this instance; quit from close() only after the queued background work before it
     * has run.
     */
    private var backgroundThread: HandlerThread

    /**
     * Nulled on the background thread during close, after which every handler?.post becomes a
     * no-op, including the attach posted by start().
     */
    internal var handler: Handler? = null

    /**
     * Holds the native transport handle returned by ditto_add_wifi_aware_transport; releasing it
     * runs ditto_wifi_aware_transport_free_handle, and every call into the core goes through
     * handle.use.
     */
    private val handle: MutableArcClosable<CPointer<TransportHandle_WifiAwarePlatformEvent>> =
        MutableArcClosable { transportPtr ->
            ditto_wifi_aware_transport_free_handle(transportPtr)
        }

    /**
     * A stable reference to this instance whose C pointer is handed to the core as the callback
     * context, together with retain and release, in addWifiAwareTransport.
     */
    override val arcStableReference: ArcStableReference<WifiAwarePlatform> =
        ArcStableReference(this)

    /**
     * Starts the background thread before anything else so handler exists when start() posts the
     * attach; if tryWithPointer does not run its block, the tuning fields keep their defaults and
     * no transport is registered or started.
     */
    init {
        InternalDittoLog.d(TAG, "Init")

        val thread = HandlerThread("ditto-wifi-aware")
        thread.start()
        backgroundThread = thread
        handler = Handler(thread.looper)

        // Initialize based on system
        wifiAwareIsSupported =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)

        // Read system parameters from rust core
        unownedDittoHandle.tryWithPointer { dittoHandle ->
            // Get WiFi Aware system parameters
            maxErrorCount =
                dittoffi_ditto_get_system_parameter_u64(
                    dittoHandle,
                    DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME,
                ).useContents { success.toLong() }

            // Each system parameter read unwraps the success field of the returned result with
            // useContents, converting the unsigned value to Long for the fields above.
            recentErrorDurationMs =
                dittoffi_ditto_get_system_parameter_u64(
                    dittoHandle,
                    DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME,
                ).useContents { success.toLong() }

            maxDataPathsForOlderDevices =
                dittoffi_ditto_get_system_parameter_u64(
                    dittoHandle,
                    DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME,
                ).useContents { success.toLong() }

            enableWifiSubsystemReset =
                dittoffi_ditto_get_system_parameter_bool(
                    dittoHandle,
                    DITTOFFI_TRANSPORTS_WIFI_AWARE_WIFI_SUBSYSTEM_RESET_ENABLED_NAME,
                ).useContents { success }

            // Only supported devices register the native transport and begin attaching; on other
            // devices the platform object exists but stays inert.
            if (!wifiAwareIsSupported) {
                InternalDittoLog.e(TAG, "Device DOES NOT support WiFi Aware, skipping setup")
            } else {
                InternalDittoLog.d(TAG, "Device supports WiFi Aware")
                addWifiAwareTransport(dittoHandle)

                start()
            }
        }
    }

    /**
     * Idempotent; repeated calls return early once closed is set.
     */
    override fun close() {
        InternalDittoLog.d(TAG, "WiFi aware shutting down")
        if (this.closed) {
            InternalDittoLog.d(TAG, "Already closed, returning.")
            return
        }

        this.closed = true
        // Cancels pending retries and resets before stop() so none of them can restart the
        // platform after shutdown.
        mainHandler.removeCallbacksAndMessages(this.retryToken)
        mainHandler.removeCallbacksAndMessages(this.resetToken)
        stop()

        // Posted after stop() has queued its own offline work, and a Handler runs posts in order,
        // so the go-offline requests still find the transport handle before it is released here.
        handler?.post {
            removeWifiAwareTransport()
            this.handler = null
            backgroundThread.quit()
        }
    }

    /**
     * Permissions are checked explicitly below and SecurityException is caught, so the lint
     * warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    fun doAttach() {
        InternalDittoLog.d(TAG, "doAttach")
        // With permissions missing, the attach is retried every 5000 ms on the main looper until
        // they are granted or stop or close cancels retryToken.
        val missingPermissions = DittoSyncPermissions(context).missingWiFiAwarePermissions()
        if (missingPermissions.isNotEmpty()) {
            InternalDittoLog.e(
                TAG,
                "Ditto WiFi Aware sync is restricted due to missing permissions. " +
                    "Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions(). " +
                    "<https://docs.example/link/android-permissions>",
            )
            mainHandler.postDelayed({ doAttach() }, retryToken, 5000)
            return
        }
        val manager = context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
        // A missing or unavailable manager ends the attempt without scheduling a retry; only a
        // later start(), reset or restore brings the attach back.
        if (manager?.isAvailable != true) {
            InternalDittoLog.d(TAG, "WiFi Aware not available")
            return
        }

        this.characteristics = manager.characteristics

        // Past this point the attach is proceeding, so any queued retries are dropped to avoid a
        // second attempt racing this one.
        mainHandler.removeCallbacksAndMessages(retryToken)

        if (this.awareSession != null) {
            InternalDittoLog.d(TAG, "doAttach - already attached")
            return
        }

        // Only one attach may be in flight; skip when another one is still pending.
        val generation = attachGuard.tryBeginAttach()
        if (generation == null) {
            InternalDittoLog.d(TAG, "doAttach - attach already in progress")
            return
        }

        // The callback holds only a weak reference, so a platform that has been dropped is not
        // kept alive by the framework, and every callback becomes a no-op once it is collected.
        val weakThis = WeakReference(this)
        try {
            manager.attach(
                object : AttachCallback() {
                    override fun onAttached(session: WifiAwareSession?) {
                        InternalDittoLog.d(TAG, "onAttached")
                        // The closed check comes before completeAttach, so a session arriving
                        // after close is closed without being adopted, since close has already
                        // invalidated the guard through stop().
                        weakThis.get()?.apply {
                            if (closed) {
                                InternalDittoLog.w(TAG, "Platform already closed, closing session")
                                try {
                                    session?.close()
                                } catch (e: Exception) {
                                    InternalDittoLog.w(TAG, "Exception closing session in onAttached (session already invalidated)", e)
                                }
                                return
                            }

                            // Reject a session delivered from a superseded attach.
                            if (!attachGuard.completeAttach(generation)) {
                                InternalDittoLog.w(TAG, "onAttached: stale attach #$generation, closing session")
                                try {
                                    session?.close()
                                } catch (e: Exception) {
                                    InternalDittoLog.w(TAG, "Exception closing stale session in onAttached (session already invalidated)", e)
                                }
                                return
                            }

                            awareSession = session

                            // First successful attach: the go-online requests are sent to the core
                            // on the background thread. Later attaches while still started replay
                            // the saved parameters instead.
                            if (!isStarted) {
                                handler?.post {
                                    goOnlineRequest()
                                }
                                isStarted = true
                            } else {
                                restorePreviousAdvertisingScanningStates()
                            }
                        }
                    }

                    override fun onAttachFailed() {
                        InternalDittoLog.w(TAG, "onAttachFailed")
                        weakThis.get()?.apply {
                            // Completing the guard comes first, even when closed, so the pending
                            // attach slot is released; only a current, unclosed attempt then
                            // queues a reset.
                            if (!attachGuard.completeAttach(generation)) {
                                InternalDittoLog.d(TAG, "onAttachFailed: stale attach #$generation, ignoring")
                                return
                            }
                            if (closed) {
                                return
                            }

                            // Recover through the reset backoff.
                            queueDelayedReset()
                        }
                    }

                    override fun onAwareSessionTerminated() {
                        InternalDittoLog.d(TAG, "onAwareSessionTerminated")
                        weakThis.get()?.apply {
                            // isCurrent rather than completeAttach is used because this
                            // generation's attach already completed; a termination from a
                            // superseded session must not invalidate the live one.
                            if (!attachGuard.isCurrent(generation)) {
                                InternalDittoLog.d(TAG, "onAwareSessionTerminated: stale attach #$generation, ignoring")
                                return
                            }
                            // Invalidate the attach so a stale session can't be adopted and the
                            // next doAttach can proceed.
                            attachGuard.invalidate()
                            // awareSession is not cleared here; the queued reset's stop() closes
                            // and nulls it before the next attach.
                            if (closed) {
                                return
                            }

                            // The OS terminated the session - recover by resetting + reattaching
                            queueDelayedReset()
                        }
                    }
                },
                null,
            )
        } catch (e: SecurityException) {
            // Releasing the guard keeps the attach slot from staying occupied after the framework
            // refused the call.
            attachGuard.completeAttach(generation) // release the guard so a retry can proceed
            InternalDittoLog.e(
                TAG,
                "SecurityException when attempting to attach to WiFi Aware. " +
                    "A required permission is missing from the app manifest or has been denied. " +
                    "WiFi Aware will be disabled. " +
                    "Please check your AndroidManifest.xml or disable WiFi Aware in DittoTransportConfig. " +
                    "<https://docs.example/link/android-permissions>",
                e,
            )
        }
    }

    /**
     * Registers the transport with the core using four client and four server callbacks plus the
     * stable reference pointer as their context, then stores the returned handle so later calls
     * can reach the transport.
     */
    private fun addWifiAwareTransport(ditto: CPointer<CDitto>) {
        arcStableReference.use { reference ->
            val handle =
                ditto_add_wifi_aware_transport(
                    ditto,
                    WifiAwareClientCallbacks.cValue(
                        clientStartSearching = staticCFunction(::wifiAwarePlatformClientStartSearching),
                        clientStopSearching = staticCFunction(::wifiAwarePlatformClientStopSearching),
                        clientCreateNetwork = staticCFunction(::wifiAwarePlatformClientCreateNetwork),
                        clientUpdatePeer = staticCFunction(::wifiAwarePlatformClientUpdatePeer),
                    ),
                    WifiAwareServerCallbacks.cValue(
                        serverStartAdvertising = staticCFunction(::wifiAwarePlatformServerStartAdvertising),
                        serverStopAdvertising = staticCFunction(::wifiAwarePlatformServerStopAdvertising),
                        serverUpdatePeer = staticCFunction(::wifiAwarePlatformServerUpdatePeer),
                        updateParameterU64 = staticCFunction(::wifiAwarePlatformUpdateParameterU64),
                    ),
                    reference.asCPointer(),
                    retain,
                    release,
                )
            // Qualified with the class name because the lambda's local val handle shadows the
            // field.
            this@WifiAwarePlatform.handle.set(handle)
        }
    }

    /**
     * Only called on the background thread from close, after the offline requests queued by stop.
     */
    private fun removeWifiAwareTransport() {
        this.handle.release()
    }

    /**
     * Queue a reset of the WiFi Aware platform, delayed by the current reset backoff
     * ([delayForFailedResets]). Only one reset is pending at a time.
     */
    fun queueDelayedReset() {
        // A second call while a reset is queued returns at once, so the first delay stands and the
        // backoff is not consumed twice.
        InternalDittoLog.w(TAG, "queueDelayedReset()")
        if (pendingReset) {
            return
        }

        pendingReset = true

        // Delay comes from delayForFailedResets with the current count; the count only grows in
        // bumpResetBackoff after each performed reset and drops to 0 in clearResetBackoff.
        val delay = nextResetDelayMs()

        InternalDittoLog.w(TAG, "reset queued in ${delay}ms (consecutiveFailedResets=${consecutiveFailedResets.get()})")

        mainHandler.postDelayed({
            resetWifiAware()
        }, resetToken, delay)
    }

    /**
     * Recover by stepping through the recovery ladder: refresh the discovery sessions
     * first and escalate to a platform reset only when that did not help.
     */
    fun queueDelayedRecovery() {
        // A queued reset already covers recovery, so the ladder is not advanced while one is
        // pending.
        if (pendingReset) {
            return
        }

        // With no sessions there is nothing to refresh — recovery IS a reset.
        if (wifiAwarePublisher == null && wifiAwareSubscriber == null) {
            // The ladder is cleared so that after the reset it starts again from its first step.
            InternalDittoLog.w(TAG, "Recovery: no discovery session to refresh — resetting the platform")
            recoveryLadder.clear()
            queueDelayedReset()
            return
        }

        // Each call advances the ladder one step: refresh the discovery sessions, then wait while
        // they settle, then reset the platform if staleness is still reported.
        when (recoveryLadder.nextStep()) {
            WifiAwareRecoveryLadder.Step.RefreshSessions -> {
                InternalDittoLog.w(TAG, "Recovery: refreshing the discovery sessions before considering a platform reset")
                // The refresh runs on the background thread; each refreshed flag is false when its
                // session is absent or its refreshSession returns false.
                handler?.post {
                    val publisherRefreshed = wifiAwarePublisher?.refreshSession() ?: false
                    val subscriberRefreshed = wifiAwareSubscriber?.refreshSession() ?: false
                    InternalDittoLog.i(
                        TAG,
                        "Refreshed discovery sessions: publisher=$publisherRefreshed, subscriber=$subscriberRefreshed",
                    )
                }
            }

            WifiAwareRecoveryLadder.Step.WaitForRefresh -> {
                InternalDittoLog.d(TAG, "Recovery: waiting for the refreshed discovery sessions to settle")
            }

            WifiAwareRecoveryLadder.Step.ResetPlatform -> {
                InternalDittoLog.w(TAG, "Recovery: session update did not restore a link — escalating to a platform reset")
                queueDelayedReset()
            }
        }
    }

    /**
     * Called when the framework rejects a session refresh; the recovery ladder then
     * escalates on the next staleness verdict.
     */
    fun notifySessionRefreshRejected(role: String) {
        // Only logs and informs the ladder; the escalation happens when queueDelayedRecovery is
        // next called.
        InternalDittoLog.w(
            TAG,
            "Session refresh rejected by the framework ($role) — the next staleness verdict will escalate",
        )
        recoveryLadder.notifyRefreshRejected()
    }

    /** Next backoff delay, driven by consecutive failed resets. */
    private fun nextResetDelayMs(): Long = delayForFailedResets(consecutiveFailedResets.get())

    /** Advance the reset backoff one step(called after each performed reset). */
    private fun bumpResetBackoff() {
        // updateAndGet keeps the read-modify-write atomic if a reset and a clear run on different
        // threads; nextBackoffCount decides how the count grows.
        consecutiveFailedResets.updateAndGet { current -> nextBackoffCount(current) }
    }

    /**
     * Restart searching and advertising with the parameters they were last started with.
     */
    fun restorePreviousAdvertisingScanningStates() {
        // Runs on the main looper and calls the do methods directly, because clientStartSearching
        // would skip while params are saved and serverStartAdvertising would skip on identical
        // params.
        InternalDittoLog.d(TAG, "restorePreviousAdvertisingScanningStates")
        mainHandler.post {
            mainHandler.removeCallbacksAndMessages(retryToken)
            if (isSearching) {
                // doClientStartSearching builds a subscriber only when none exists, so a
                // subscriber that survived is kept.
                clientSearchingParams?.let { doClientStartSearching(it.hashedAppName, it.localAnnounce) }
            }
            if (isAdvertising) {
                serverAdvertisingParams?.let {
                    doServerStartAdvertising(it.announce, it.hashedAppName, it.servicePort)
                }
            }
        }
    }

    /** Starts server advertising; returns true if a new publisher was set up. */
    private fun doServerStartAdvertising(
        announce: String,
        hashedAppName: String,
        servicePort: Int,
    ): Boolean {
        // Returns true only when a new publisher was set up; with no session, with a publisher
        // already present, or when setup throws, it returns false and callers do not save
        // parameters.
        InternalDittoLog.d(TAG, "doServerStartAdvertising announce: $announce port: $servicePort")
        val localAwareSession = this.awareSession
        if (localAwareSession == null) {
            // With no session yet, the public entry point is retried in 5000 ms under retryToken,
            // so stop or a successful attach can cancel it.
            mainHandler.postDelayed({
                serverStartAdvertising(announce, hashedAppName, servicePort)
            }, retryToken, 5000)
            return false
        }

        if (wifiAwarePublisher == null) {
            val publisher = WifiAwarePublisher(context, hashedAppName, servicePort, this)

            try {
                publisher.setup(localAwareSession, announce)
                // Assigned only after setup succeeds, so a publisher whose setup threw is never
                // stored and the next attempt builds a fresh one.
                wifiAwarePublisher = publisher
                return true
            } catch (e: Exception) {
                InternalDittoLog.e(TAG, e.toString())
            }
        }
        return false
    }

    /**
     * This and the following report methods forward framework events to the core's transport
     * through the handle; each maps one-to-one to a native call.
     */
    fun serverAdvertisingStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.use { transportHandle ->
            ditto_wifi_aware_server_advertising_state_changed(
                transportHandle,
                state,
                result,
            )
        }
    }

    fun clientPeerAppeared(announce: String) {
        handle.use { transportHandle ->
            ditto_wifi_aware_client_peer_appeared(
                transportHandle,
                announce,
            )
        }
    }

    fun clientPeerDisappeared(announce: String) {
        handle.use { transportHandle ->
            ditto_wifi_aware_client_peer_disappeared(
                transportHandle,
                announce,
            )
        }
    }

    fun clientScanningStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.use { transportHandle ->
            ditto_wifi_aware_client_scanning_state_changed(
                transportHandle,
                state,
                result,
            )
        }
    }

    /**
     * The port is narrowed with toUShort for the native call, so a value outside 0 to 65535 wraps,
     * for example 70000 becomes 4464.
     */
    fun clientNetworkDidCreate(
        announce: String,
        scopeId: UInt,
        hostname: String,
        port: Int,
        protocol: dittoffi_wifi_aware_protocol,
    ) {
        handle.use { transportHandle ->
            ditto_wifi_aware_client_network_did_create(
                transportHandle,
                announce,
                scopeId,
                hostname,
                port.toUShort(),
                protocol,
            )
        }
    }

    fun clientNetworkDidNotCreate(announce: String) {
        handle.use { transportHandle ->
            ditto_wifi_aware_client_peer_did_not_connect(
                transportHandle,
                announce,
            )
        }
    }

    /**
     * Parameters are recorded before setup is attempted, so isSearching becomes true even if the
     * session is missing or the subscriber fails, and a repeat call returns early until
     * clientStopSearching clears them.
     */
    internal fun clientStartSearching(
        hashedAppName: String,
        localAnnounce: String,
    ) {
        InternalDittoLog.d(TAG, "clientStartSearching")
        if (this.isSearching) {
            InternalDittoLog.d(TAG, "clientStartSearching - skip due to already searching")
            return
        }
        this.clientSearchingParams = ClientSearchingParams(hashedAppName, localAnnounce)
        doClientStartSearching(hashedAppName, localAnnounce)
    }

    private fun doClientStartSearching(
        hashedAppName: String,
        localAnnounce: String,
    ) {
        InternalDittoLog.d(TAG, "doClientStartSearching")
        val localAwareSession = this.awareSession
        // Without a session the retry goes through clientStartSearching on the main looper under
        // retryToken.
        if (localAwareSession == null) {
            mainHandler.postDelayed({
                clientStartSearching(hashedAppName, localAnnounce)
            }, retryToken, 5000)
            return
        }

        if (wifiAwareSubscriber == null) {
            val subscriber = WifiAwareSubscriber(context, hashedAppName, localAnnounce, this)
            try {
                subscriber.setup(localAwareSession)
                wifiAwareSubscriber = subscriber
            } catch (e: Exception) {
                InternalDittoLog.e(TAG, e.toString())
            }
        }
    }

    /**
     * Synchronized together with serverStopAdvertising, so one stop cannot interleave with the
     * other on the shared instance.
     */
    @Synchronized
    internal fun clientStopSearching() {
        InternalDittoLog.d(TAG, "clientStopSearching")
        wifiAwareSubscriber?.close()
        wifiAwareSubscriber = null
        clientSearchingParams = null
    }

    /**
     * A no-op when no subscriber exists.
     */
    internal fun clientCreateNetwork(announce: String) {
        wifiAwareSubscriber?.connect(announce)
    }

    /**
     * Keeps connectedClient in step with the core's view: Disconnected clears the subscriber's
     * peer state and the entry, Connected records elapsedRealtime, and any entry makes isStale
     * return false.
     */
    internal fun clientUpdatePeer(
        announce: String,
        status: ConnectState,
    ) {
        InternalDittoLog.d(TAG, "clientUpdatePeer($announce, $status)")

        when (status) {
            ConnectState.Disconnected -> {
                wifiAwareSubscriber?.resetPeer(announce)
                connectedClient.remove(announce)
            }

            ConnectState.Connected -> {
                val timestamp = SystemClock.elapsedRealtime()
                connectedClient[announce] = timestamp
            }

            ConnectState.Disconnecting -> {
                TODO()
            }

            ConnectState.Connecting -> {
                TODO()
            }
        }
    }

    /**
     * Server then client, mirroring goOnlineRequest.
     */
    private fun goOfflineRequest() {
        handle.use { transportHandle ->
            ditto_wifi_aware_server_go_offline_request(transportHandle)
            ditto_wifi_aware_client_go_offline_request(transportHandle)
        }
    }

    /**
     * Called only from onAttached via the background handler, once per start cycle while isStarted
     * is false.
     */
    private fun goOnlineRequest() {
        handle.use { transportHandle ->
            ditto_wifi_aware_server_go_online_request(transportHandle)

            ditto_wifi_aware_client_go_online_request(transportHandle)
        }
    }

    /**
     * Posting keeps doAttach off the caller's thread; after close nulls handler, start does
     * nothing.
     */
    fun start() {
        if (!wifiAwareIsSupported) {
            InternalDittoLog.e(TAG, "Device DOES NOT support WiFi Aware; not starting")
            return
        }
        handler?.post { doAttach() }
    }

    /**
     * Cancels retries, invalidates any in-flight attach, clears the started flag and the ladder,
     * stops both discovery sessions and their saved parameters, then queues offline requests and
     * session close on the background thread.
     */
    fun stop() {
        mainHandler.removeCallbacksAndMessages(retryToken)
        // A later doAttach must not adopt a session that arrives after stop.
        attachGuard.invalidate()
        // Clear so the next successful attach goes online again.
        isStarted = false
        // Restart the recovery ladder from its first step.
        recoveryLadder.clear()
        clientStopSearching()
        serverStopAdvertising()
        // Only the manually tracked map on pre-S devices is cleared, since newer devices read
        // availability from the system.
        if (!HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            activeDataPaths.clear()
            InternalDittoLog.d(TAG, "Cleared tracked data paths on stop")
        }
        // The native offline requests precede closing the session, and awareSession is nulled on
        // the same thread that later runs doAttach, so the next attach sees it cleared.
        handler?.post {
            goOfflineRequest()
            awareSession?.close()
            awareSession = null
        }
    }

    /**
     * Runs from the reset queued on the main looper and may also be called directly. Example: last
     * reset at 10000 ms and a request at 15000 ms gives 5000, under 7000, so it is ignored and
     * pendingReset is cleared so a later signal can queue again.
     */
    fun resetWifiAware() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastResetTimestamp < 7000) {
            InternalDittoLog.w(TAG, "Ignoring request to reset during cooldown after recent reset.")
            pendingReset = false
            return
        }

        // Drops any other queued reset so a direct call is not followed by a second reset after
        // the cooldown ends.
        mainHandler.removeCallbacksAndMessages(resetToken)

        InternalDittoLog.w(TAG, "Resetting WiFi Aware platform.")
        // Reset WiFi subsystem first to ensure clean state (if enabled via system parameter)
        if (enableWifiSubsystemReset) {
            resetWifiIfAllowed(context)
        }

        // Then stop NAN to release resources
        stop()

        // Then start fresh
        start()

        // The timestamp is taken after stop and start return, so the 7000 ms cooldown counts from
        // the end of this reset, and every performed reset grows the backoff until an NDP or
        // external restart clears it.
        lastResetTimestamp = SystemClock.elapsedRealtime()
        pendingReset = false
        bumpResetBackoff()
    }

    /**
     * Attempts to reset WiFi if the app is a profile owner.
     */
    private fun resetWifiIfAllowed(context: Context) {
        // Every failure is caught and logged so the Wi-Fi Aware stop and start that follow in
        // resetWifiAware still run.
        try {
            // Check if we have profile owner privileges using public API
            val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            val isProfileOwner = devicePolicyManager?.isProfileOwnerApp(context.packageName) ?: false

            InternalDittoLog.d(TAG, "Profile Owner status: $isProfileOwner")

            // Only proceed with WiFi reset if we're a profile owner
            if (isProfileOwner) {
                val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager

                if (wifiManager != null) {
                    try {
                        InternalDittoLog.i(TAG, "Resetting WiFi subsystem with profile owner privileges")
                        // Turns Wi-Fi off and on with a 100 ms pause; the sleep blocks whichever
                        // thread called resetWifiAware, normally the main looper.
                        wifiManager.isWifiEnabled = false

                        Thread.sleep(100)

                        wifiManager.isWifiEnabled = true

                        InternalDittoLog.i(TAG, "WiFi reset completed successfully")
                    } catch (e: SecurityException) {
                        InternalDittoLog.w(TAG, "Security exception during WiFi reset: ${e.message}")
                    } catch (e: Exception) {
                        InternalDittoLog.e(TAG, "Failed to reset WiFi: ${e.message}")
                    }
                }
            } else {
                InternalDittoLog.i(TAG, "WiFi reset skipped - app is not profile owner")
            }
        } catch (e: Exception) {
            InternalDittoLog.e(TAG, "Error checking profile owner status or resetting WiFi: ${e.message}")
            // Handle gracefully - continue with NAN restart
        }
    }

    /**
     * Skips only when advertising with all three values equal; parameters are saved only when a
     * new publisher was actually set up, so a call while a publisher already exists leaves the
     * current publisher and saved values in place.
     */
    internal fun serverStartAdvertising(
        announce: String,
        hashedAppName: String,
        servicePort: Int,
    ) {
        InternalDittoLog.d(TAG, "serverStartAdvertising $hashedAppName $servicePort")
        val params = this.serverAdvertisingParams
        if (params != null &&
            params.announce == announce &&
            params.hashedAppName == hashedAppName &&
            params.servicePort == servicePort
        ) {
            InternalDittoLog.d(
                TAG,
                "serverStartAdvertising $hashedAppName $servicePort - skip due to already advertising with the same parameters",
            )
            return
        }
        val isStarted = doServerStartAdvertising(announce, hashedAppName, servicePort)
        if (isStarted) {
            this.serverAdvertisingParams = ServerAdvertisingParams(announce, hashedAppName, servicePort)
        }
    }

    @Synchronized
    internal fun serverStopAdvertising() {
        InternalDittoLog.d(TAG, "serverStopAdvertising")
        wifiAwarePublisher?.close()
        wifiAwarePublisher = null
        serverAdvertisingParams = null
    }

    /**
     * Server-side counterpart of clientUpdatePeer, acting on the publisher and connectedServer.
     */
    internal fun serverUpdatePeer(
        announce: String,
        status: ConnectState,
    ) {
        InternalDittoLog.d(TAG, "serverUpdatePeer($announce, $status)")

        when (status) {
            ConnectState.Disconnected -> {
                wifiAwarePublisher?.resetPeer(announce)
                connectedServer.remove(announce)
            }

            ConnectState.Connected -> {
                val timestamp = SystemClock.elapsedRealtime()
                connectedServer[announce] = timestamp
            }

            ConnectState.Disconnecting -> {
                TODO()
            }

            ConnectState.Connecting -> {
                TODO()
            }
        }
    }

    /**
     * After a threshold change both sessions' error counts are reset so staleness is judged
     * against the new values from zero; BackgroundMode goes to the manager, is dropped if it has
     * been collected, and returns before that reset.
     */
    internal fun updateParameterU64(
        parameter: dittoffi_wifi_aware_system_parameter_u64,
        value: ULong,
    ) {
        when (parameter) {
            dittoffi_wifi_aware_system_parameter_u64.MaxErrorCount -> {
                maxErrorCount = value.toLong()
            }
            dittoffi_wifi_aware_system_parameter_u64.RecentErrorDurationMs -> {
                recentErrorDurationMs = value.toLong()
            }
            dittoffi_wifi_aware_system_parameter_u64.BackgroundMode -> {
                manager.get()?.updateBackgroundModeParam(value.toInt())
                return // BackgroundMode doesn't need error count reset
            }
        }
        wifiAwareSubscriber?.resetErrorCount()
        wifiAwarePublisher?.resetErrorCount()
    }

    /**
     * Forwards server network scope id changes to the core through the transport handle.
     */
    fun serverNetworkScopeIdAdded(scopeId: UInt) {
        handle.use { transportHandle ->
            ditto_wifi_aware_server_network_scope_id_added(
                transportHandle,
                scopeId,
            )
        }
    }

    fun serverNetworkScopeIdRemoved(scopeId: UInt) {
        handle.use { transportHandle ->
            ditto_wifi_aware_server_network_scope_id_removed(
                transportHandle,
                scopeId,
            )
        }
    }

    /**
     * Publisher is checked before subscriber, and either one reaching the threshold is enough.
     * Example: maxErrorCount 5, no connected peers, publisher errorCount 5 gives true; with one
     * entry in connectedServer the answer is false whatever the counts.
     */
    val isStale: Boolean
        get() {
            // Active connections show the sessions are alive; only sessions that
            // have reached maxErrorCount while no peer is connected count as stale.
            if (connectedClient.isNotEmpty() || connectedServer.isNotEmpty()) {
                return false
            }

            wifiAwarePublisher?.let {
                val publisherErrorCount = it.errorCount()
                InternalDittoLog.d(TAG, "publisher error count: $publisherErrorCount")
                if (publisherErrorCount >= maxErrorCount) {
                    InternalDittoLog.w(TAG, "Detected a stale publisher.")
                    return true
                }
            }

            wifiAwareSubscriber?.let {
                val subscriberErrorCount = it.errorCount()
                InternalDittoLog.d(TAG, "subscriber error count: $subscriberErrorCount")
                if (subscriberErrorCount >= maxErrorCount) {
                    InternalDittoLog.w(TAG, "Detected a stale subscriber.")
                    return true
                }
            }
            return false
        }

    /**
     * Replaces the state for the announce and returns the previous one, or null when the announce
     * had none.
     */
    fun updateNodeElectState(announce: String, state: NodeElectState): NodeElectState? {
        val oldState = announceToNodeElectState[announce]
        InternalDittoLog.d(TAG, "NodeRole($announce) ${oldState} => $state")
        announceToNodeElectState[announce] = state
        return oldState
    }

    fun getNodeElectState(announce: String): NodeElectState? = announceToNodeElectState[announce]

    /**
     * getOrPut stores the new default, so later getNodeElectState calls return that same instance
     * instead of null.
     */
    fun getNodeElectStateOrDefault(announce: String): NodeElectState = announceToNodeElectState.getOrPut(announce) { NodeElectState() }

    fun clearNodeElectState(announce: String) {
        announceToNodeElectState.remove(announce)
    }

    /**
     * Called when an NDP connection has been successfully established.
     * This indicates that the WiFi Aware subsystem is functioning properly,
     * so any accumulated failure backoff should be cleared.
     */
    fun notifyNdpEstablished() {
        clearResetBackoff("NDP established")
    }

    /**
     * Clears the accumulated reset backoff after an external restart.
     */
    fun notifyExternalRestart() {
        clearResetBackoff("external restart")
    }

    /**
     * getAndSet reads and zeroes the counter atomically; the log is written only when some backoff
     * had built up.
     */
    private fun clearResetBackoff(reason: String) {
        val previous = consecutiveFailedResets.getAndSet(0)
        if (previous > 0) {
            InternalDittoLog.d(TAG, "clearing reset backoff (was $previous) — $reason")
        }
    }

    /**
     * Check if we have available data paths for a new connection on OUR device.
     * Accuracy depends on the API level:
     * - API 31+: Real-time availability from system via AvailableAwareResources
     * - Below API 31: Tracks data paths we previously created (may be inaccurate)
     *
     * Note: Data path limits are local to each device. When checking before creating
     * a NEW data path, the cache should only include paths we created previously.
     *
     * @return true if we can likely create a new data path, false if we might be at the limit
     */
    fun canCreateDataPath(): Boolean {
        // On S and later the system's available count decides; a missing manager or missing
        // resources count as 0, which reports no capacity.
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // API 31+: check using system API
            val manager = context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            val available = manager?.getAvailableAwareResources()?.getAvailableDataPathsCount() ?: 0
            InternalDittoLog.d(TAG, "Data path availability check - system reports: $available available")
            return available > 0
        } else {
            // Below API 31: Check if we've tracked too many data paths we created
            // Note: This doesn't account for paths created by the remote peer
            val currentCount = activeDataPaths.size
            InternalDittoLog.d(TAG, "Data path availability check - tracked: $currentCount/$maxDataPathsForOlderDevices")
            return currentCount < maxDataPathsForOlderDevices
        }
    }

    /**
     * Track a data path for older devices (below API 31) that can't query the system.
     *
     * @param announce The peer announce to associate with this data path
     * @param isPublisher true if we are publishing, false if subscribing
     */
    fun registerDataPath(
        announce: String,
        isPublisher: Boolean,
    ) {
        // On S and later nothing is tracked here, so register and unregister do nothing.
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) return // API 31+ gets this from system

        val info =
            DataPathInfo(
                peerId = announce,
                isPublisher = isPublisher,
            )
        // Overwrites any earlier entry for the same announce, so re-registering a peer keeps the
        // size unchanged.
        activeDataPaths[announce] = info

        InternalDittoLog.d(TAG, "Registered data path for $announce (${if (isPublisher) "publisher" else "subscriber"}), total: ${activeDataPaths.size}")
    }

    /**
     * Remove tracked data path when disconnected (below API 31 only).
     */
    fun unregisterDataPath(announce: String) {
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) return // API 31+ gets this from system

        // Removing an unknown announce is silent and leaves the count unchanged.
        if (activeDataPaths.remove(announce) != null) {
            InternalDittoLog.d(TAG, "Unregistered data path for $announce, remaining: ${activeDataPaths.size}")
        }
    }

    /**
     * Get detailed data path tracking information.
     */
    fun getDataPathUsage(): String =
        if (HAS_SYSTEM_DATAPATH_TRACKING_SUPPORT) {
            // Available count uses the same system query as canCreateDataPath; the maximum is only
            // reported on Tiramisu and later and after an attach set characteristics, otherwise 0.
            val manager = context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager
            val available = manager?.getAvailableAwareResources()?.getAvailableDataPathsCount() ?: 0
            val maxSupported =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    characteristics?.numberOfSupportedDataPaths ?: 0
                } else {
                    0
                }
            "Data paths (self): $available available of $maxSupported max supported (system API)"
        } else {
            val current = activeDataPaths.size
            // Computed as limit minus tracked paths, for example 4 minus 1 gives 3 available.
            val available = maxDataPathsForOlderDevices - current
            "Data paths (self): $current active, $available available of $maxDataPathsForOlderDevices max (manual tracking)"
        }
}
