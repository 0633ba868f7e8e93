/*
 * Connects Android's Bluetooth LE central APIs to a native layer. It handles scan requests,
 * connecting and disconnecting peripherals, and reads and writes on server-side L2CAP channels,
 * each keyed by an address string converted from UUID bytes. Devices recorded by the scan callback
 * in heardPeripherals are the only ones connectPeripheral can reach, and GATT handles sit in
 * connections with pending-attempt start times alongside. Most work is posted through
 * runOnHandlerThread, and the scanningRequested and isScanning flags decide whether
 * doStartScanning proceeds. doStopScanning closes and forgets client channels, GATT handles and
 * heard devices, so connecting after a stop needs a fresh scan.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import android.os.SystemClock
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_BLE_COMPANY_ID
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.useContents
import com.talveno.kotlinx.cinterop.writeBytes

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

// Several Android Studio warnings for missing permissions.
@SuppressLint("MissingPermission")
public class StableBluetoothPlatform(
    private val manager: DittoBluetoothManager,
) : Closeable, ArcStableReference.Owner {
    /**
     * Read by doStartScanning for the permission check and passed to connectGatt; while null, the
     * permission check is skipped entirely.
     */
    @Volatile
    private var context: android.content.Context? = null
    /**
     * Supplies the callback handler for connectGatt and the delayed scan retry; while null,
     * connectPeripheral returns early and retryScanningAfterDelay schedules nothing.
     */
    private var handler: Handler? = null

    // ---- Client (Central) State ----
    private var scanCallback: android.bluetooth.le.ScanCallback? = null
    /**
     * Built by initGattCallback during doStartScanning; until then connectPeripheral drops every
     * request, so a connect before any scan start does nothing.
     */
    private var gattCallback: BluetoothGattCallback? = null
    /**
     * Raw bytes turned into the scan filter's service UUID by makeUuid; doStartScanning returns
     * silently while this is null.
     */
    @Volatile
    private var serviceUuid: ByteArray? = null
    @Volatile
    private var scanningAnnounce: String = ""
    /**
     * True from startScanning until stopScanning; disableClient leaves it set, which is how
     * enableClient knows scanning should be resumed.
     */
    @Volatile
    private var scanningRequested: Boolean = false
    /**
     * Whether scanning should currently run: getScanningState maps it to an OnlineState, and the
     * delayed retry checks it so a stop within the delay cancels the restart.
     */
    @Volatile
    private var isScanning: Boolean = false
    /**
     * Keyed by the address string that makeAddressFromUuidBytes produces; entries are added only
     * in connectPeripheral and are closed and removed in doStopScanning.
     */
    private val connections: ConcurrentHashMap<String, BluetoothGatt>
    /**
     * Filled by onScanResult under the device address; connectPeripheral can only connect to a
     * device present here.
     */
    private val heardPeripherals: ConcurrentHashMap<String, BluetoothDevice>

    // ---- L2CAP State ----
    private val clientL2capChannels: ConcurrentHashMap<String, L2capConnection>
    /**
     * Looked up by the same address form in readL2capFromCentral and sendL2capToCentral; unlike
     * the client map, doStopScanning leaves it untouched.
     */
    private val serverL2capChannels: ConcurrentHashMap<String, L2capConnection>

    // Start times of pending GATT connection and disconnection attempts
    internal val connectionAttemptStartTimes: ConcurrentHashMap<BluetoothGatt, Long>
    /**
     * Keyed by GATT instance, with values from SystemClock.elapsedRealtime, milliseconds since
     * boot unaffected by wall-clock changes; a connection start time is what marks an attempt as
     * pending.
     */
    internal val disconnectionAttemptStartTimes: ConcurrentHashMap<BluetoothGatt, Long>

    // Whether the adapter supports the LE 2M PHY; connections are made at the 1M PHY
    @Volatile
    private var use2MPhy: Boolean = false

    /**
     * Reads up to `data.size` bytes from the server-side L2CAP channel of the
     * central identified by `centralUuid` into `data`.
     *
     * Returns the number of bytes copied, `-2` if reading from the channel
     * returned no data, or `-1` if there is no channel for the central.
     */
    internal fun readL2capFromCentral(
        centralUuid: ByteArray,
        data: CValue<DynamicArray<UByteVarOf<UByte>>>,
    ): Int {
        // The central UUID bytes become the same address string that keys serverL2capChannels.
        val address = makeAddressFromUuidBytes(centralUuid)
        val conn = serverL2capChannels[address]
        return if (conn == null) {
            -1
        } else {
            data.useContents {
                val unwrappedData = this
                // The destination's capacity is passed as the read limit, matching the documented
                // contract of copying up to data.size bytes.
                val bufferSize = unwrappedData.size
                val bs: ByteArray? = conn.read(bufferSize)
                if (bs == null) {
                    -2
                } else {
                    // Copies the bytes actually read into the native array; for example a 512-byte
                    // buffer with a 20-byte read returns 20 and leaves the remaining 492 bytes
                    // unchanged.
                    bs.writeBytes(unwrappedData.array, bs.size)
                    bs.size
                }
            }
        }
    }

    /**
     * Sends `data` over the server-side L2CAP channel of the given central.
     * Returns the byte count sent, `0` if sending failed, or `-1` if there is no channel.
     */
    internal fun sendL2capToCentral(
        centralUuid: ByteArray,
        data: ByteArray,
    ): Int {
        val address = makeAddressFromUuidBytes(centralUuid)
        val conn = serverL2capChannels[address]
        return if (conn == null) {
            -1
        } else if (conn.send(data)) {
            data.size
        } else {
            0
        }
    }

    // MARK: - Client (Central) slots

    internal fun connectPeripheral(peripheralUuid: ByteArray) {
        // Each return@runOnHandlerThread below exits only this posted lambda, so a rejected
        // request is dropped with at most a log line and no state change.
        runOnHandlerThread {
            run {
                InternalDittoLog.d("StableBluetoothPlatform", "Asked to connect to peripheral")
                val adapter =
                    getAdapter() ?: run {
                        InternalDittoLog.w(
                            "StableBluetoothPlatform",
                            "Ignoring request to connect to BLE Peripheral because adapter doesn't exist",
                        )
                        return@runOnHandlerThread
                    }
                // A present but powered-off adapter is ignored the same way as a missing one.
                if (adapter.state != BluetoothAdapter.STATE_ON) {
                    InternalDittoLog.d(
                        "StableBluetoothPlatform",
                        "Ignoring request to connect to BLE Peripheral because adapter state is not STATE_ON",
                    )
                    return@runOnHandlerThread
                }

                // Only a GATT that still has a connection start time blocks the request; a GATT
                // with no recorded start time passes this check, and its map entry is replaced
                // below.
                val existingGatt: BluetoothGatt? = connections[makeAddressFromUuidBytes(peripheralUuid)]
                val connectionAttemptStartTime = existingGatt?.let { connectionAttemptStartTimes[it] }
                if (connectionAttemptStartTime != null) {
                    InternalDittoLog.w("StableBluetoothPlatform", "Ignoring connection request to existing attempt")
                    return@runOnHandlerThread
                }
                // The device must have been heard by a scan since the last doStopScanning, because
                // that call clears heardPeripherals.
                val device: BluetoothDevice? = heardPeripherals[makeAddressFromUuidBytes(peripheralUuid)]
                // Ensure device, callback, and handler are available using local variables
                val localDevice = device
                val localCallback = gattCallback
                val localHandler = handler
                // The callback is missing until doStartScanning has reached initGattCallback at
                // least once.
                if (localDevice == null || localCallback == null || localHandler == null) {
                    return@runOnHandlerThread
                }

                InternalDittoLog.d("StableBluetoothPlatform", "connectGatt")
                // On API 26 and above the overload lets the call fix the 1M PHY and deliver
                // callbacks on the handler; earlier versions fall back to the default callback
                // thread.
                val gatt =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        localDevice.connectGatt(
                            context,
                            /* autoConnect = */
                            false,
                            localCallback,
                            /* transport= */
                            BluetoothDevice.TRANSPORT_LE,
                            /* phy = */
                            BluetoothDevice.PHY_LE_1M_MASK,
                            localHandler,
                        )
                    } else {
                        localDevice.connectGatt(
                            context,
                            /* autoConnect = */
                            false,
                            localCallback,
                            /* transport= */
                            BluetoothDevice.TRANSPORT_LE,
                        )
                    }
                if (gatt == null) {
                    InternalDittoLog.e("StableBluetoothPlatform", "connectGatt - got null GATT")
                    return@runOnHandlerThread
                }
                // Keyed by the device address, the same format heardPeripherals uses and
                // disconnectPeripheral looks up.
                connections[localDevice.address] = gatt
                // Recording the start marks the attempt as pending, which blocks duplicate connect
                // requests and makes disconnectPeripheral choose still-connecting cleanup.
                connectionAttemptStartTimes[gatt] = SystemClock.elapsedRealtime()
                val address = gatt.device.address
                // Connecting is reported with no L2CAP and an MTU of 0 because nothing has been
                // negotiated yet.
                connectionStateChanged(
                    makeUuidBytesFromAddress(address),
                    ConnectState.Connecting,
                    /* l2capAvailable = */
                    false,
                    /* mtu = */
                    0,
                )
            }
        }
    }

    internal fun disconnectPeripheral(peripheralUuid: ByteArray) {
        runOnHandlerThread {
            run {
                val address = makeAddressFromUuidBytes(peripheralUuid)
                InternalDittoLog.d("StableBluetoothPlatform", "Asked to disconnect peripheral uuid $address.")
                // An address with no GATT in connections ends the request without any report.
                val gatt: BluetoothGatt =
                    connections[address]
                        ?: run {
                            return@runOnHandlerThread
                        }
                // The action depends only on whether a connection start time is still recorded: a
                // pending attempt goes to cleanUpStillConnectingGatt, anything else to
                // disconnectGatt.
                when (resolveGattDisconnectAction(connectionAttemptStartTimes.containsKey(gatt))) {
                    is GattDisconnectAction.CleanUpStillConnecting -> {
                        InternalDittoLog.d("StableBluetoothPlatform", "Cleaning up still-connecting GATT for $address.")
                        cleanUpStillConnectingGatt(gatt, address)
                    }
                    is GattDisconnectAction.GracefulDisconnect -> {
                        disconnectGatt(gatt)
                    }
                }
            }
        }
    }

    // MARK: - Platform slots

    internal fun getScanningState(): OnlineState =
        if (isScanning) {
            // When scanning is off the result is GoingOffline, never Offline.
            OnlineState.Online
        } else {
            OnlineState.GoingOffline
        }

    /**
     * Each call overwrites the service UUID and announce string and runs doStartScanning again,
     * even while a scan is already running.
     */
    internal fun startScanning(
        serviceUuid: ByteArray,
        announce: String,
    ) {
        InternalDittoLog.i("StableBluetoothPlatform", "Asked to start scanning")
        runOnHandlerThread {
            run {
                // May be already scanning
                this@StableBluetoothPlatform.serviceUuid = serviceUuid
                this@StableBluetoothPlatform.scanningAnnounce = announce
                // Both flags are set before doStartScanning so that its isScanning guard passes.
                scanningRequested = true
                isScanning = true
                doStartScanning()
            }
        }
    }

    internal fun enableClient() {
        runOnHandlerThread {
            run {
                // Resumes only a scan that was requested but is not running, and only while the
                // manager allows BLE.
                if (scanningRequested && manager.isBleAllowed() && !isScanning) {
                    isScanning = true
                    doStartScanning()
                }
            }
        }
    }

    /**
     * Checks run in order: BLE allowed, scanning wanted, service UUID present, permissions, then
     * adapter and scanner; each failure returns after reporting or retrying, except the first
     * three, which return silently.
     */
    private fun doStartScanning() {
        if (!manager.isBleAllowed()) {
            return
        }
        if (!isScanning) {
            return
        }
        val localServiceUuid = serviceUuid ?: return

        // Verify Bluetooth permissions before attempting to scan.
        val localContext = context
        // With no context the permission check is skipped and scanning proceeds.
        if (localContext != null) {
            val missing = com.talveno.internal.transports.DittoSyncPermissions(localContext).missingBluetoothClientPermissions()
            if (missing.isNotEmpty()) {
                InternalDittoLog.e(
                    "StableBluetoothPlatform",
                    """
                    Acme Bluetooth LE sync is restricted due to missing Bluetooth permissions.
                    Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().
                    <https://acme.example/link/android-permissions>
                    """.trimIndent().replace("\n", " "),
                )
                // Report the missing permission through the scanning state.
                runOnHandlerThread {
                    scanningStateChanged(
                        OnlineState.Online,
                        TransportCondition.NoBleCentralPermission,
                    )
                }
                // Retry after 10 s.
                retryScanningAfterDelay()
                return
            }
        }

        // Only advertisements carrying this service UUID reach onScanResult.
        val scanFilter: ScanFilter =
            ScanFilter
                .Builder()
                .setServiceUuid(ParcelUuid(makeUuid(localServiceUuid)))
                .build()
        val filters: MutableList<ScanFilter> = ArrayList<ScanFilter>()
        filters.add(scanFilter)
        // A report delay of 0 delivers each result individually through onScanResult instead of
        // batching, which is why onBatchScanResults only logs.
        val scanSettings: ScanSettings =
            ScanSettings
                .Builder()
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        // Init the GattCallback
        initGattCallback()
        // initGattCallback has already run at this point, so connections become possible even if
        // the adapter check below fails.
        val adapter = getAdapter()
        if (adapter == null) {
            runOnHandlerThread {
                scanningStateChanged(
                    OnlineState.Online,
                    TransportCondition.NoBleHardware,
                )
            }
            return
        }
        // The && short-circuit keeps isLe2MPhySupported from being called below API 26, where it
        // does not exist.
        use2MPhy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adapter.isLe2MPhySupported

        // A null scanner indicates Bluetooth is turned off, which is reported as BleDisabled.
        val bluetoothScanner = adapter.getBluetoothLeScanner()
        if (bluetoothScanner != null) {
            // An existing callback is reused, so stopScan later receives the same instance that
            // startScan registered.
            initScanCallback()
            // Report the scanning state before starting the scan.
            runOnHandlerThread {
                scanningStateChanged(
                    OnlineState.Online,
                    TransportCondition.Ok,
                )
            }
            InternalDittoLog.i("StableBluetoothPlatform", "Android Bluetooth starting scanning, assuming success")
            // Ok has already been reported; startScan returns nothing, so a failure surfaces only
            // later through onScanFailed.
            adapter.getBluetoothLeScanner().startScan(
                filters,
                scanSettings,
                scanCallback,
            )
        } else {
            InternalDittoLog.i(
                "StableBluetoothPlatform",
                "Android Bluetooth not starting scanning because hardware is disabled",
            )
            runOnHandlerThread {
                scanningStateChanged(
                    OnlineState.Online,
                    TransportCondition.BleDisabled,
                )
            }
        }
    }

    internal fun stopScanning() {
        InternalDittoLog.d("StableBluetoothPlatform", "Requested to stop scanning")
        runOnHandlerThread {
            run {
                // Clearing scanningRequested as well means enableClient will not resume this scan.
                isScanning = false
                scanningRequested = false
                doStopScanning()
            }
        }
    }

    /**
     * Stops scanning while keeping scanningRequested set, so that
     * [enableClient] can resume scanning later.
     */
    internal fun disableClient() {
        runOnHandlerThread {
            run {
                // getScanningState below returns GoingOffline because isScanning was just cleared.
                if (isScanning) {
                    isScanning = false
                    scanningStateChanged(getScanningState(), TransportCondition.TemporarilyUnavailable)
                    doStopScanning()
                }
            }
        }
    }

    /**
     * A null adapter returns before any cleanup, leaving maps and the scan callback intact; a null
     * scanner still reaches the cleanup.
     */
    fun doStopScanning() {
        val adapter = getAdapter()
        if (adapter == null) {
            runOnHandlerThread {
                scanningStateChanged(
                    OnlineState.Online,
                    TransportCondition.NoBleHardware,
                )
            }
            return
        }
        val scanner = adapter.getBluetoothLeScanner()
        if (scanner == null) {
            runOnHandlerThread {
                scanningStateChanged(
                    OnlineState.Offline,
                    TransportCondition.BleDisabled,
                )
            }
        }
        val callback = scanCallback
        if (callback != null && scanner != null) {
            try {
                // stopScan throws IllegalStateException when the adapter is already off, and the
                // cleanup must still run after it.
                scanner.stopScan(callback)
            } catch (e: IllegalStateException) {
                InternalDittoLog.w(
                    "StableBluetoothPlatform",
                    "Tried to stop scanning but the Bluetooth adapter is already off.",
                )
            }
        }
        // Dropping the callback makes the next doStartScanning build a new one.
        scanCallback = null
        clientL2capChannels.values.forEach { it.close() }
        clientL2capChannels.clear()
        // Forgetting the start times together with the closed GATTs means any pending attempt no
        // longer blocks a later connectPeripheral.
        connectionAttemptStartTimes.clear()
        disconnectionAttemptStartTimes.clear()
        heardPeripherals.clear()
        connections.values.forEach { it.close() }
        connections.clear()
        // The BluetoothGattCallback is kept
    }

    private fun initScanCallback() {
        if (scanCallback != null) {
            return
        }

        scanCallback =
            object : android.bluetooth.le.ScanCallback() {
                override fun onScanResult(
                    callbackType: Int,
                    result: ScanResult,
                ) {
                    // Results arriving while the adapter is not on are ignored entirely, and the
                    // device is not recorded.
                    if (getAdapter()?.state == BluetoothAdapter.STATE_ON) {
                        val uuid = makeUuidBytesFromAddress(result.device.address)
                        // A result without a scan record is dropped before its device is stored,
                        // so it cannot be connected to.
                        val scanRecord = result.scanRecord ?: return
                        val localScanRecord: ScanRecord = scanRecord
                        val name = localScanRecord.deviceName
                        // getManufacturerSpecificData returns the payload without the company
                        // identifier, hence manufacturerDataIncludesId = false below.
                        val manufacturerData =
                            localScanRecord
                                .getManufacturerSpecificData(
                                    DITTOFFI_TRANSPORTS_BLE_COMPANY_ID,
                                )
                        val rssi = result.rssi.toFloat()

                        // The device is stored before the advertisement is forwarded so a connect
                        // request triggered by it can find the device.
                        heardPeripherals[result.device.address] = result.device
                        runOnHandlerThread {
                            advertisementHeard(
                                uuid,
                                manufacturedData = manufacturerData,
                                manufacturerDataIncludesId = false,
                                name,
                                rssi,
                            )
                        }
                    }
                }

                override fun onScanFailed(errorCode: Int) {
                    // Each error code picks a message and condition; for example
                    // SCAN_FAILED_FEATURE_UNSUPPORTED reports NoBleHardware, and any unlisted code
                    // is reported as a missing central permission.
                    val (message, condition) =
                        when (errorCode) {
                            SCAN_FAILED_ALREADY_STARTED -> {
                                "BLE scan failed: scan already started." to
                                    TransportCondition.Ok
                            }
                            SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
                                "BLE scan failed: application registration failed. The app may need to be restarted." to
                                    TransportCondition.GenericFailure
                            }
                            SCAN_FAILED_INTERNAL_ERROR -> {
                                "BLE scan failed: internal error." to
                                    TransportCondition.GenericFailure
                            }
                            SCAN_FAILED_FEATURE_UNSUPPORTED -> {
                                "BLE scan failed: feature unsupported on this device." to
                                    TransportCondition.NoBleHardware
                            }
                            else -> {
                                "BLE scan failed with error code $errorCode. This may be due to missing Bluetooth permissions. Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions(). <https://acme.example/link/android-permissions>" to
                                    TransportCondition.NoBleCentralPermission
                            }
                        }
                    InternalDittoLog.e("StableBluetoothPlatform", message)
                    runOnHandlerThread {
                        scanningStateChanged(
                            OnlineState.Online,
                            condition,
                        )
                    }
                    // SCAN_FAILED_ALREADY_STARTED means scanning is active, no need to retry.
                    // For all other errors, retry after a delay.
                    if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                        retryScanningAfterDelay()
                    }
                }

                override fun onBatchScanResults(results: MutableList<ScanResult>) {
                    InternalDittoLog.w("StableBluetoothPlatform", "Received batch scan results unexpectedly")
                }
            }
    }

    /**
     * After a 10-second delay, attempt to restart BLE scanning if it hasn't been
     * manually stopped.  Used as a recovery mechanism after permission-denied or
     * other scan failures.
     */
    private fun retryScanningAfterDelay() {
        // Clearing the callback lets the delayed check pass and forces a fresh callback; if
        // stopScanning runs within the 10 seconds, isScanning is false and the retry does nothing.
        scanCallback = null
        handler?.postDelayed({
            if (isScanning && scanCallback == null) {
                doStartScanning()
            }
        }, 10_000L)
    }

    /**
     * All maps start empty and the GATT callback stays null until initGattCallback runs from
     * doStartScanning.
     */
    init {
        gattCallback = null
        connections = ConcurrentHashMap()
        connectionAttemptStartTimes = ConcurrentHashMap()
        disconnectionAttemptStartTimes = ConcurrentHashMap()
        heardPeripherals = ConcurrentHashMap()
        clientL2capChannels = ConcurrentHashMap()
        serverL2capChannels = ConcurrentHashMap()
    }
}
