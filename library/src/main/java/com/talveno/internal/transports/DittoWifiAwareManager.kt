/*
 * Decides when the WiFi Aware transport runs, using four inputs: app foreground state, Aware
 * availability broadcasts, battery power, and a background mode read from the native handle at
 * construction. Every change ends in applyWifiAwareState, which posts to the main looper and
 * either starts or stops the WifiAwarePlatform. The init block registers receivers on the main
 * thread and starts a daemon timer that posts staleness checks every 5 seconds. close() must be
 * called to cancel the timer, close the platform and unregister both receivers. After close,
 * isShuttingDown stays true and the platform reference is null, so later calls do nothing.
 */
package com.talveno.internal.transports

import android.Manifest.permission.ACCESS_WIFI_STATE
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.WIFI_AWARE_SERVICE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.aware.WifiAwareManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_WIFI_AWARE_BACKGROUND_MODE_NAME
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_u64
import com.talveno.dittoffi.dittoffi_transport_wifi_aware_background_mode
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.useContents
import java.lang.ref.WeakReference
import java.util.Timer

/**
 * The whole class needs API 29 (Q); the resource logging in startWifiAware also checks for API 31
 * (S) separately.
 */
@SuppressLint("MissingPermission")
@RequiresApi(Build.VERSION_CODES.Q)
class DittoWifiAwareManager(
    private val context: Context,
    rawDittoHandle: CPointer<CDitto>,
) {

    /**
     * Stays null if the native handle could not be acquired in init, and becomes null after close.
     * Every use null-checks it, so start and stop are no-ops in that state. It is internal so
     * WifiAwareStalenessCheck can read it.
     */
    internal var wifiAwarePlatform: WifiAwarePlatform? = null
    /**
     * An identity object used only as the message token for the delayed reapply, so stopWifiAware
     * can remove exactly those messages from mainHandler.
     */
    private var initPlatformToken: Any = Any()
    private var manager: WifiAwareManager? = null
    /**
     * Last known availability; the state receiver compares against it to ignore repeated
     * "available" broadcasts.
     */
    private var wifiAwareAvailable: Boolean = false

    // We use this to detect cases when wifi was turned off.
    private var hasSeenWifiAware: Boolean = false
    private var appInForeground = false
    private var isShuttingDown = false
    /**
     * Stays Off when the native handle cannot be acquired; otherwise it is replaced by the system
     * parameter in init or by updateBackgroundModeParam.
     */
    private var backgroundMode = dittoffi_transport_wifi_aware_background_mode.Off
    private var isOnBattery = false
    private var watchdogTimer: Timer? = null

    private val mainHandler = Handler(context.mainLooper)
    private val unownedDittoHandle = UnownedCPointer(rawDittoHandle)

    /**
     * Nullable so close can clear it once it has been unregistered.
     */
    private var wifiAwareStateReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action != WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED) {
                return
            }

            // Without an Aware system service there is nothing to query, so the broadcast is
            // ignored.
            val manager = manager ?: return

            if (manager.isAvailable) {
                InternalDittoLog.d(TAG, "WiFi Aware available")
                // Only a change from unavailable to available gets past here, so repeated
                // broadcasts do not restart the platform.
                if (wifiAwareAvailable) {
                    return
                }

                wifiAwareAvailable = true
                hasSeenWifiAware = true
                // Any running session is stopped first; the delayed apply below then decides
                // afresh whether to start.
                stopWifiAware()

                // Re-apply the state after a 1 second delay; the pending call is tagged
                // with initPlatformToken so stopWifiAware() can cancel it.
                mainHandler.postDelayed({
                    applyWifiAwareState()
                }, initPlatformToken, 1000)
            } else {
                InternalDittoLog.d(TAG, "WiFi Aware NOT available")
                wifiAwareAvailable = false
                // shouldStop ignores availability, so when foregrounded this only logs. For
                // example, if the app is in the foreground, the platform is not started and
                // hasSeenWifiAware is true, the warning is logged, shouldStart is false and
                // shouldStop is false, so nothing is called.
                applyWifiAwareState()
            }
        }
    }

    private val batteryInfoReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // EXTRA_PLUGGED is 0 on battery and a nonzero power-source value when plugged in. A
            // missing extra gives -1 and counts as not on battery.
            val path = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            val newIsOnBattery = (path == 0)
            // ACTION_BATTERY_CHANGED fires on every level change, so only a real change in power
            // source triggers a reapply.
            if (newIsOnBattery != isOnBattery) {
                updateDeviceIsOnBattery(newIsOnBattery)
            }
        }
    }

    init {
        // The cast is to a nullable type because devices without Aware return null here, leaving
        // availability false.
        manager = context.getSystemService(WIFI_AWARE_SERVICE) as WifiAwareManager?
        wifiAwareAvailable = manager?.isAvailable ?: false

        if (wifiAwareAvailable) hasSeenWifiAware = true

        mainHandler.post {
            context.registerReceiver(
                wifiAwareStateReceiver,
                IntentFilter(
                    WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED
                )
            )

            context.registerReceiver(
                batteryInfoReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }

        // A null borrow means the native handle is unavailable, so no platform is created and the
        // manager never starts anything.
        val borrowed = this.unownedDittoHandle.tryAcquire()
        if (borrowed == null) {
            backgroundMode = dittoffi_transport_wifi_aware_background_mode.Off
        } else {
            try {
                val backgroundModeParam =
                    dittoffi_ditto_get_system_parameter_u64(
                        borrowed,
                        DITTOFFI_TRANSPORTS_WIFI_AWARE_BACKGROUND_MODE_NAME
                    ).useContents {
                        // The result struct's success field is taken as the numeric mode, then
                        // converted with the same fromOrError used by updateBackgroundModeParam.
                        success.toInt()
                    }

                backgroundMode = dittoffi_transport_wifi_aware_background_mode.fromOrError(
                    backgroundModeParam.toUInt(),
                )

                // The platform gets only a weak reference back, so it does not keep this manager
                // alive.
                wifiAwarePlatform = WifiAwarePlatform(
                    context = context,
                    unownedDittoHandle = unownedDittoHandle,
                    manager = WeakReference(this),
                )
            } finally {
                // It is in finally so the borrow is released even if the conversion or platform
                // construction throws.
                unownedDittoHandle.release()
            }
        }

        // Every 5 seconds, check whether WiFi Aware has gone stale and reset it if so.
        initWatchdog()
    }

    private fun initWatchdog() {
        // The timer thread is a daemon, so it does not keep the process alive. It fires at once
        // and then every 5000 ms, and it only posts the check, so the reset runs on the main
        // thread like start and stop.
        watchdogTimer = kotlin.concurrent.timer("ditto-wifi-aware-watchdog", true, initialDelay = 0, period = 5000) {
            mainHandler.post(WifiAwareStalenessCheck(this@DittoWifiAwareManager))
        }
    }

    companion object {
        private const val TAG = "DittoWifiAwareManager"
    }

    fun refreshPermissions() {
        wifiAwarePlatform?.restorePreviousAdvertisingScanningStates()
    }

    /**
     * May be called from any thread; the decision itself runs later on the main looper with
     * whatever flags are current then.
     */
    fun updateAppInForeground(appInForeground: Boolean) {
        this.appInForeground = appInForeground
        applyWifiAwareState()
    }

    fun updateDeviceIsOnBattery(value: Boolean) {
        InternalDittoLog.d(TAG, "isOnBattery state changed, oldValue = ${isOnBattery}, newValue = ${value}")
        isOnBattery = value
        applyWifiAwareState()
    }

    /**
     * Only stores the mode and does not reapply; it takes effect at the next foreground, battery
     * or availability change.
     */
    fun updateBackgroundModeParam(value: Int) {
        backgroundMode = dittoffi_transport_wifi_aware_background_mode.fromOrError(value.toUInt())
    }

    private fun applyWifiAwareState() {
        mainHandler.post {

            val wifiAwarePlatform = wifiAwarePlatform ?: return@post

            // Start conditions: foreground, not shutting down and not already started. shouldStart
            // also requires Aware to be available.
            val shouldProbablyStart = appInForeground && !isShuttingDown && !wifiAwarePlatform.isStarted
            val shouldStart = shouldProbablyStart && wifiAwareAvailable

            // hasSeenWifiAware keeps devices that never reported Aware as available from logging
            // this.
            if (shouldProbablyStart && hasSeenWifiAware && !wifiAwareAvailable) {
                InternalDittoLog.w(
                    TAG,
                    "Could not start WiFi Aware: Android reported that WiFi Aware is now unavailable." +
                            "Please check that WiFi and Location services are enabled." +
                            "If problems persist try manually putting the app in the background and " +
                            "then re-opening it to retry."
                )
            }

            if (shouldStart) {
                InternalDittoLog.d(TAG, "startWifiAware() wifiAwareAvailable: ${wifiAwareAvailable} appInForeground: ${appInForeground} isShuttingDown: ${isShuttingDown} isOnBattery: ${isOnBattery}")
                startWifiAware()
            } else if (shouldStop()) {
                InternalDittoLog.d(TAG, "stopWifiAware() wifiAwareAvailable: ${wifiAwareAvailable} appInForeground: ${appInForeground} isShuttingDown: ${isShuttingDown} isOnBattery: ${isOnBattery}")
                stopWifiAware()
            }
        }
    }

    /**
     * Precedence: shutdown always stops, foreground never stops, and otherwise the background mode
     * decides.
     */
    private fun shouldStop(): Boolean {
        return if (isShuttingDown) true
        else if (appInForeground) false
        else when (backgroundMode) {
            // Any mode not listed here also stops.
            dittoffi_transport_wifi_aware_background_mode.Off -> true
            dittoffi_transport_wifi_aware_background_mode.OffOnBatteryOnly -> isOnBattery
            dittoffi_transport_wifi_aware_background_mode.BestEffortOn -> false
            else -> true
        }
    }

    private fun stopWifiAware() {
        wifiAwarePlatform?.stop()

        // Cancel any pending delayed applyWifiAwareState() calls.
        mainHandler.removeCallbacksAndMessages(initPlatformToken)
    }

    private fun startWifiAware() {
        val wifiAwarePlatform = wifiAwarePlatform ?: return

        // The available-resource counts can only be queried on API 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasWifiPermission = ContextCompat.checkSelfPermission(
                context,
                ACCESS_WIFI_STATE
            ) == PackageManager.PERMISSION_GRANTED

            if (hasWifiPermission) {
                // These counts are only logged and do not affect whether start is called.
                val awareResources = manager?.availableAwareResources
                val dataPath = awareResources?.availableDataPathsCount
                val subSession = awareResources?.availableSubscribeSessionsCount
                val pubSession = awareResources?.availablePublishSessionsCount

                InternalDittoLog.d(TAG, "WiFi Aware resources - dataPath: $dataPath subSession: $subSession pubSession: $pubSession")
                InternalDittoLog.d(TAG, wifiAwarePlatform.dataPathUsage)
            } else {
                InternalDittoLog.d(TAG, "WiFi Aware resources - no permission to check")
            }
        }

        if (wifiAwarePlatform.isStarted) {
            InternalDittoLog.d(TAG, "WiFi Aware already started - skipping")
        } else {
            wifiAwarePlatform.start()
        }
    }

    /**
     * The timer is cancelled first so no new staleness checks are queued. Checks or reapplies
     * already queued find wifiAwarePlatform null and return.
     */
    fun close() {
        InternalDittoLog.w(TAG, "close()")
        watchdogTimer?.cancel()
        watchdogTimer = null
        isShuttingDown = true

        // Close the platform manager, then release the strong
        // reference so it can be collected.
        wifiAwarePlatform?.close()
        wifiAwarePlatform = null

        // The looper runs posts in order, so the registration posted in init always runs before
        // this unregistration.
        mainHandler.post {
            wifiAwareStateReceiver?.let { context.unregisterReceiver(it) }
            wifiAwareStateReceiver = null
            context.unregisterReceiver(batteryInfoReceiver)
        }
    }
}
