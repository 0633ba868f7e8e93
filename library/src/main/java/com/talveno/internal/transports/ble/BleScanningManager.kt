/*
 * Runs Android BLE scanning for peers advertising one service UUID, and reports scan state and
 * heard advertisements through `context.events`. `startScanning` stores the UUID and announce
 * string and sets both flags, then `doStartScanning` checks that BLE is allowed, permissions, the
 * adapter and the scanner before it starts a low-latency scan with `ScanResultCallback`. Each
 * result is saved in `heardPeripherals` by address and forwarded as an `advertisementHeard` event.
 * `scanningRequested` records the caller's intent, while `isScanning` records whether scanning
 * should be active now. This split lets `disableClient` pause scanning and `enableClient` resume
 * it, and delayed retries check `isScanning` before they run.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.ParcelUuid
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_BLE_COMPANY_ID
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.transports.DittoSyncPermissions
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
internal class BleScanningManager(
    private val context: BlePlatformContext,
    private val onScanStopped: () -> Unit,
    private val on2MPhySupportDetermined: (Boolean) -> Unit,
) : BleModule {
    /**
     * Set when a scan is started and cleared by `doStopScanning` and `retryScanningAfterDelay`; a
     * pending retry only runs while this is null.
     */
    private var scanCallback: ScanCallback? = null

    @Volatile private var isScanning = false

    /**
     * Set only by `startScanning` and cleared only by `stopScanning`, so `enableClient` can resume
     * after `disableClient` without a new start request.
     */
    @Volatile private var scanningRequested = false

    @Volatile private var scanningAnnounce: String = ""

    /**
     * Written from `ScanResultCallback` and read through `deviceForAddress`; the concurrent map
     * needs no extra locking, and every completed `doStopScanning` empties it.
     */
    private val heardPeripherals: ConcurrentHashMap<String, BluetoothDevice> = ConcurrentHashMap()

    fun deviceForAddress(address: String): BluetoothDevice? = heardPeripherals[address]

    fun scanningAnnounce(): String = scanningAnnounce

    /** The current scanning state for status reporting. */
    val scanningState: OnlineState
        get() = if (isScanning) OnlineState.Online else OnlineState.GoingOffline

    /**
     * Sets `isScanning` itself so that the `isScanning` guard in `doStartScanning` passes. All
     * state writes are posted to the handler thread.
     */
    fun startScanning(
        serviceUuid: ByteArray,
        announce: String,
    ) {
        InternalDittoLog.i(TAG, "Asked to start scanning")
        context.runOnHandlerThread {
            context.serviceUuid = serviceUuid
            this.scanningAnnounce = announce
            scanningRequested = true
            isScanning = true
            doStartScanning()
        }
    }

    // -- Lifecycle --

    fun enable() = enableClient()

    fun disable() = disableClient()

    /**
     * Unlike `stopScanning`, this runs on the calling thread and leaves `scanningRequested`
     * unchanged.
     */
    override fun close() {
        isScanning = false
        doStopScanning()
    }

    // -- Re-enabling / disabling (internal) --

    private fun enableClient() {
        context.runOnHandlerThread {
            // Restarts only if scanning was requested and is not already running, so repeated
            // enable calls never start a second scan.
            if (scanningRequested && context.isBleAllowed()) {
                if (!isScanning) {
                    isScanning = true
                    doStartScanning()
                }
            }
        }
    }

    /**
     * Starts BLE scanning with a service UUID filter.
     *
     * Discovered devices are reported as peripherals. Must be called on the BLE handler thread.
     */
    internal fun doStartScanning() {
        if (!context.isBleAllowed()) {
            return
        }

        if (!isScanning) {
            return
        }

        // Null until `startScanning` has stored a UUID, and the method then returns without
        // reporting anything.
        val serviceUuidBytes = context.serviceUuid ?: return

        // Check for missing Bluetooth permissions before scanning
        val androidContext = context.androidContext
        if (androidContext != null) {
            val permissions = DittoSyncPermissions(androidContext)
            val missingPermissions = permissions.missingBluetoothClientPermissions()
            // Reports `NoBleCentralPermission` and retries every `RETRY_SCANNING_DELAY` while
            // `isScanning` stays true, so granting the permission later resumes scanning without a
            // new call.
            if (missingPermissions.isNotEmpty()) {
                InternalDittoLog.e(
                    TAG,
                    (
                        "Ditto Bluetooth LE sync is restricted due to missing Bluetooth permissions.\n" +
                            "Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().\n" +
                            "<https://docs.example/link/android-permissions>"
                        ).replace("\n", " "),
                )
                context.runOnHandlerThread {
                    context.events.scanningStateChanged(
                        state = OnlineState.Online,
                        result = TransportCondition.NoBleCentralPermission,
                    )
                }
                retryScanningAfterDelay()
                return
            }
        }

        // Reads two big-endian longs, so `serviceUuidBytes` must hold at least 16 bytes.
        val serviceUuid = makeUuid(serviceUuidBytes)
        val serviceFilter =
            ScanFilter
                .Builder()
                .setServiceUuid(ParcelUuid(serviceUuid))
                .build()
        val filters = ArrayList<ScanFilter>()
        filters.add(serviceFilter)

        val settings =
            ScanSettings
                .Builder()
                .setReportDelay(0L)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        val adapter = context.adapter
        // With no adapter the method reports `NoBleHardware` and schedules no retry.
        if (adapter == null) {
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Online,
                    result = TransportCondition.NoBleHardware,
                )
            }
            return
        }
        // isLe2MPhySupported needs API 26, so the version check must come first.
        on2MPhySupportDetermined(Build.VERSION.SDK_INT >= BLE_ADVANCED_SUPPORT_VERSION && adapter.isLe2MPhySupported)

        val scanner = adapter.bluetoothLeScanner
        if (scanner != null) {
            // A callback left from an earlier start is reused rather than replaced.
            if (scanCallback == null) {
                scanCallback = ScanResultCallback()
            }
            // Report success optimistically; onScanFailed reports the
            // actual condition if scanning fails.
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Online,
                    result = TransportCondition.Ok,
                )
            }
            InternalDittoLog.i(TAG, "Android Bluetooth starting scanning, assuming success")
            adapter.bluetoothLeScanner.startScan(filters, settings, scanCallback)
        } else {
            InternalDittoLog.i(TAG, "Android Bluetooth not starting scanning because hardware is disabled")
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Online,
                    result = TransportCondition.BleDisabled,
                )
            }
        }
    }

    /** Stops BLE scanning and clears the scan callback and heard devices. */
    fun stopScanning() {
        InternalDittoLog.d(TAG, "Requested to stop scanning")
        context.runOnHandlerThread {
            // Clearing both flags makes `enableClient` and any pending retry skip the restart.
            isScanning = false
            scanningRequested = false
            doStopScanning()
        }
    }

    private fun disableClient() {
        context.runOnHandlerThread {
            // Only `isScanning` is cleared, so `scanningRequested` survives for `enableClient`.
            // The reported state reads `GoingOffline` because `isScanning` is already false.
            if (isScanning) {
                isScanning = false
                context.events.scanningStateChanged(
                    state = scanningState,
                    result = TransportCondition.TemporarilyUnavailable,
                )
                doStopScanning()
            }
        }
    }

    /**
     * Stops BLE scanning and clears the scan callback and heard devices.
     * Must be called on the BLE handler thread.
     */
    internal fun doStopScanning() {
        val adapter = context.adapter
        if (adapter == null) {
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Online,
                    result = TransportCondition.NoBleHardware,
                )
            }
            return
        }
        val scanner = adapter.bluetoothLeScanner
        // A missing scanner is reported as `BleDisabled`, but cleanup still continues, and
        // `onScanStopped` still fires.
        if (scanner == null) {
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Offline,
                    result = TransportCondition.BleDisabled,
                )
            }
        }
        scanCallback?.let {
            try {
                scanner?.stopScan(it)
            } catch (e: IllegalStateException) {
                InternalDittoLog.w(TAG, "Tried to stop scanning but the Bluetooth adapter is already off.")
            }
        }
        scanCallback = null
        heardPeripherals.clear()

        // Not reached when the adapter is missing, because that path returns early above.
        onScanStopped()
    }

    /**
     * Retries scanning after a delay. Clears the scan callback so the retry guard
     * (`scanCallback == null`) won't block it. Respects [isScanning] — will not retry
     * if the user has called [stopScanning].
     */
    private fun retryScanningAfterDelay() {
        // Clearing the callback lets the delayed check below pass, and the next start then builds
        // a fresh callback.
        scanCallback = null
        context.handler.postDelayed({
            // Checked when the retry fires. A stop or disable in the meantime clears `isScanning`,
            // and a start in the meantime sets `scanCallback`, so in both cases the retry is
            // dropped.
            if (isScanning && scanCallback == null) {
                doStartScanning()
            }
        }, RETRY_SCANNING_DELAY)
    }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onScanResult(
            callbackType: Int,
            result: ScanResult,
        ) {
            val adapter = context.adapter ?: return
            // Results that arrive while the adapter is not `STATE_ON` are ignored and not stored.
            if (adapter.state == BluetoothAdapter.STATE_ON) {
                val address = result.device.address
                val uuidBytes = makeUuidBytesFromAddress(address)
                // A result without a scan record is dropped before its device is stored.
                val record = result.scanRecord ?: return
                val name = record.deviceName
                val fittedBytes = record.getManufacturerSpecificData(DITTOFFI_TRANSPORTS_BLE_COMPANY_ID)
                val rssi = result.rssi.toFloat()

                // The device is stored synchronously before the event is posted, so
                // `deviceForAddress` can already resolve the address when the event is handled.
                heardPeripherals[result.device.address] = result.device

                context.runOnHandlerThread {
                    context.events.advertisementHeard(
                        peripheralUuid = uuidBytes,
                        manufacturedData = fittedBytes,
                        manufacturerDataIncludesId = false,
                        name = name,
                        rssi = rssi,
                    )
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // `classifyScanError` turns the platform error code into a log message, a
            // `TransportCondition`, and a flag saying whether to retry.
            val outcome = classifyScanError(errorCode)
            InternalDittoLog.e(TAG, outcome.logMessage)
            context.runOnHandlerThread {
                context.events.scanningStateChanged(
                    state = OnlineState.Online,
                    result = outcome.condition,
                )
            }
            if (outcome.retry) {
                retryScanningAfterDelay()
            }
        }

        /**
         * Batch results are not expected because the report delay is set to 0, so they are only
         * logged.
         */
        override fun onBatchScanResults(results: List<ScanResult>) {
            InternalDittoLog.w(TAG, "Received batch scan results unexpectedly")
        }
    }

    /**
     * `ByteBuffer` reads big-endian by default, so the first 8 bytes become the most significant
     * half of the UUID.
     */
    private fun makeUuid(uuidBytes: ByteArray): UUID {
        val bb = ByteBuffer.wrap(uuidBytes)
        val firstLong = bb.getLong()
        val secondLong = bb.getLong()
        return UUID(firstLong, secondLong)
    }

    private fun makeUuidBytesFromAddress(address: String): ByteArray = address.toAddressBytes()

    private companion object {
        private const val TAG = "BleScanningManager"
        // Milliseconds between retries after a missing permission or a retryable scan failure.
        private const val RETRY_SCANNING_DELAY = 10000L
        // `isLe2MPhySupported` needs this API level, and the `&&` above skips the call on older
        // devices.
        private const val BLE_ADVANCED_SUPPORT_VERSION = 26
    }
}
