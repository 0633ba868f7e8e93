/*
 * Runs BLE peripheral advertising, so a remote central can find this device by a service UUID and
 * read a local name from the scan response. startAdvertising stores the UUID and name on the
 * handler thread and calls openServer; onServerReady then picks the AdvertisingSet API on SDK 26+
 * or the legacy advertiser below it, builds the packets and starts them. Results come back through
 * the callbacks and are reported as OnlineState/TransportCondition pairs via context.events.
 * startAdvertising must come before onServerReady, because serviceUuid is read with !!;
 * stopAdvertising and close release the advertiser and callbacks.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Build
import android.os.ParcelUuid

import androidx.annotation.RequiresApi

import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_BLE_COMPANY_ID
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog

import java.nio.ByteBuffer
import java.util.UUID

import kotlin.text.Charsets

/*
    Manages advertisement behavior
 */
@SuppressLint("MissingPermission")
internal class AdvertisingManager(
    private val context: BlePlatformContext,
    private val openServer: () -> Unit
) :
    BleModule {
    private companion object {
        /**
         * Log tag.
         */
        private const val TAG = "AdvertisingManager"
        /**
         * Only the legacy path uses these two; the AdvertisingSetParameters built later set
         * neither, so platform defaults apply there.
         */
        private const val DEFAULT_ADVERTISEMENT_POWER = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
        private const val DEFAULT_ADVERTISEMENT_FREQUENCY = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY

        /**
         * Minimum SDK version supporting advanced LE Bluetooth features.
         */
        private const val BLE_ADVANCED_SUPPORT_VERSION = 26
    }

    /**
     * Never reports Offline: while isAdvertising is false the state is GoingOffline, and enable
     * and disable pass this value on unchanged.
     */
    val advertisingState: OnlineState
        get() = if (isAdvertising) OnlineState.Online else OnlineState.GoingOffline

    /**
     * Obtained in onServerReady and nulled by stopAdvertiser, so a second stop finds nothing to
     * do.
     */
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Built once and reused; it is also the key the legacy stopAdvertising call needs to find the
     * running advertisement.
     */
    private var advertiseCallback: AdvertiseCallback? = null

    /**
     * The same object passed to startAdvertisingSet is needed later by stopAdvertisingSet.
     */
    @RequiresApi(BLE_ADVANCED_SUPPORT_VERSION)
    private var adsetCallback: AdvertisingSetCallback? = null

    /**
     * Assigned only when a set starts with ADVERTISE_SUCCESS, and cleared on stop.
     */
    @RequiresApi(BLE_ADVANCED_SUPPORT_VERSION)
    private var advertisingSet: AdvertisingSet? = null

    /**
     * Written inside a handler-thread block but read when packets are built, so Volatile makes the
     * write visible across threads.
     */
    @Volatile
    private var advertisingAnnounce: String = ""

    /**
     * Set on the handler thread but cleared directly by stopAdvertising on the caller's thread.
     */
    @Volatile
    private var isAdvertising: Boolean = false

    /**
     * serviceUuid needs at least 16 bytes, since makeUuid reads two longs; fewer throws
     * BufferUnderflowException. Nothing is advertised here: onServerReady later reads the stored
     * values.
     */
    fun startAdvertising(serviceUuid: ByteArray, localName: String) {
        context.runOnHandlerThread {
            isAdvertising = true
            context.serviceUuid = serviceUuid
            advertisingAnnounce = localName
            openServer()
        }
    }

    /**
     * Callbacks are created before the start call so that it receives a non-null callback. A
     * missing adapter or advertiser is still reported as Online, paired with NoBleHardware or
     * BleDisabled.
     */
    fun onServerReady() {
        if (Build.VERSION.SDK_INT >= BLE_ADVANCED_SUPPORT_VERSION) {
            initAdvertiseSetCallback()
        } else {
            initAdvertiseCallback()
        }

        val adapter = context.adapter
        if (adapter == null) {
            context.events.advertisingStateChanged(OnlineState.Online, TransportCondition.NoBleHardware)
        } else {
            advertiser = adapter.bluetoothLeAdvertiser

            if (advertiser == null) {
                InternalDittoLog.i(TAG, "Bluetooth advertiser not available, probably disabled")
                context.events
                    .advertisingStateChanged(OnlineState.Online, TransportCondition.BleDisabled)
            } else {
                // Must use the same SDK test as the callback setup above, or the start call would
                // get a callback that was never created.
                if (Build.VERSION.SDK_INT >= BLE_ADVANCED_SUPPORT_VERSION) {
                    startAdvertisingSet()
                } else {
                    startAdvertiser()
                }
            }
        }
    }

    /**
     * Only reports the current state with condition Ok; advertising is neither started nor
     * stopped.
     */
    fun enable() {
        context.runOnHandlerThread {
            context.events
                .advertisingStateChanged(advertisingState, TransportCondition.Ok)
        }
    }

    fun disable() {
        context.runOnHandlerThread {
            context.events.advertisingStateChanged(
                advertisingState,
                TransportCondition.TemporarilyUnavailable
            )
        }
    }

    /**
     * isAdvertising is cleared first, so advertisingState reports GoingOffline from now on.
     */
    fun stopAdvertising() {
        isAdvertising = false
        stopAdvertiser()
    }

    /**
     * Does nothing when advertiser is null, and then the callbacks are kept for reuse. Otherwise
     * they are nulled so the next onServerReady builds fresh ones.
     */
    private fun stopAdvertiser() {
        advertiser?.let { advertise ->
            if (Build.VERSION.SDK_INT >= BLE_ADVANCED_SUPPORT_VERSION) {
                adsetCallback?.let { advertise.stopAdvertisingSet(it) }
                adsetCallback = null
                advertisingSet = null
            } else {
                advertiseCallback?.let { advertise.stopAdvertising(it) }
                advertiseCallback = null
            }

            advertiser = null
        }
    }

    private fun startAdvertiser() {
        // Throws NullPointerException if startAdvertising never stored a UUID.
        val sUuid = makeUuid(context.serviceUuid!!)
        val settings = AdvertiseSettings.Builder()
            .setConnectable(true)
            .setTxPowerLevel(DEFAULT_ADVERTISEMENT_POWER)
            .setAdvertiseMode(DEFAULT_ADVERTISEMENT_FREQUENCY)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(sUuid))
            .setIncludeDeviceName(false)
            .build()
        // The name goes in as manufacturer data under the company ID. A legacy packet holds 31
        // bytes, and this field costs 4 (length, type, 2-byte ID), so names longer than 27 UTF-8
        // bytes do not fit.
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(
                DITTOFFI_TRANSPORTS_BLE_COMPANY_ID,
                advertisingAnnounce.toByteArray(Charsets.UTF_8)
            )
            .build()

        InternalDittoLog.d(TAG, "startAdvertising")
        context.runOnHandlerThread {
            // advertiser is read again when the block runs; if stopAdvertiser ran first, it is
            // null and the start is skipped.
            advertiser?.startAdvertising(settings, data, scanResp, advertiseCallback)
        }
    }

    @RequiresApi(BLE_ADVANCED_SUPPORT_VERSION)
    private fun startAdvertisingSet() {
        val sUuid = makeUuid(context.serviceUuid!!)
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(sUuid))
            .setIncludeDeviceName(false)
            .build()
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(
                DITTOFFI_TRANSPORTS_BLE_COMPANY_ID,
                advertisingAnnounce.toByteArray(Charsets.UTF_8)
            )
            .build()

        // Legacy mode keeps the classic packet format and its 31-byte limit, so scanners without
        // extended-advertising support can still see it.
        val adsetparams = AdvertisingSetParameters.Builder()
            .setConnectable(true)
            .setScannable(true)
            .setLegacyMode(true)
            .build()

        InternalDittoLog.d(TAG, "startAdvertiser using AdvertisingSet")
        context.runOnHandlerThread {
            // Passes no periodic parameters or data, and 0 duration and 0 max events, so the set
            // runs until it is stopped.
            advertiser?.startAdvertisingSet(adsetparams, data, scanResp, null, null, 0, 0, adsetCallback)
        }
    }

    private fun initAdvertiseCallback() {
        if (advertiseCallback != null) {
            return
        }

        advertiseCallback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                InternalDittoLog.d(
                    TAG,
                    "Advertising start success, in-effect settings: $settingsInEffect"
                )

                context.runOnHandlerThread {
                    context.events
                        .advertisingStateChanged(OnlineState.Online, TransportCondition.Ok)
                }
            }

            // The same permission condition is reported for any errorCode; the code itself only
            // reaches the log.
            override fun onStartFailure(errorCode: Int) {
                InternalDittoLog.e(
                    TAG,
                    """
                    Ditto Bluetooth LE sync is restricted due to missing Bluetooth permissions.
                    Failed to start advertising with error code: $errorCode.
                    Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().
                    <https://vendor.example/link/android-permissions>
                    """.trimIndent().replace("\n", " ")
                )

                context.runOnHandlerThread {
                    context.events.advertisingStateChanged(
                        OnlineState.Online,
                        TransportCondition.NoBlePeripheralPermission
                    )
                }
            }
        }
    }

    @RequiresApi(BLE_ADVANCED_SUPPORT_VERSION)
    private fun initAdvertiseSetCallback() {
        if (adsetCallback != null) {
            return
        }

        adsetCallback = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(
                advertisingSet: AdvertisingSet?,
                txPower: Int,
                status: Int
            ) {
                InternalDittoLog.d(TAG, "Advertising start success")
                // A failed set is reported as GoingOffline with GenericFailure, unlike the legacy
                // failure path, which keeps Online.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    context.runOnHandlerThread {
                        context.events
                            .advertisingStateChanged(OnlineState.Online, TransportCondition.Ok)
                    }

                    this@AdvertisingManager.advertisingSet = advertisingSet
                } else {
                    context.runOnHandlerThread {
                        context.events
                            .advertisingStateChanged(
                                OnlineState.GoingOffline,
                                TransportCondition.GenericFailure
                            )
                    }
                }
            }

            // Adds nothing to the base behaviour; state is not reported when the set stops.
            override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
                super.onAdvertisingSetStopped(advertisingSet)
            }

            override fun onScanResponseDataSet(
                advertisingSet: AdvertisingSet?,
                status: Int
            ) {
                super.onScanResponseDataSet(advertisingSet, status)
            }
        }
    }

    /**
     * Leaves isAdvertising unchanged, so advertisingState can still read Online after close.
     */
    override fun close() {
        stopAdvertiser()
    }

    /**
     * ByteBuffer reads big-endian: the first 8 bytes form the high half and the next 8 the low
     * half. For example, bytes 00..0F give 00010203-0405-0607-0809-0a0b0c0d0e0f, and bytes past 16
     * are ignored.
     */
    private fun makeUuid(uuidBytes: ByteArray): UUID {
        val bb = ByteBuffer.wrap(uuidBytes)
        return UUID(bb.long, bb.long)
    }
}
