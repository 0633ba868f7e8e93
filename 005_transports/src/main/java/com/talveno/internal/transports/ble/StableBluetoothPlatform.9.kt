/*
 * Connects Android BLE central and peripheral work to a native transport that drives it through C
 * function pointers. addBleTransport registers those callbacks with this object's stable reference
 * as context and keeps the returned handle, which advertisementHeard uses to pass scan results
 * back. Most Bluetooth work runs on a single handler thread via runOnHandlerThread, which drops
 * work once closed or while no handler is set. Concurrent maps keyed by device address or GATT
 * hold open connections, L2CAP channels and pending connect/disconnect start times, and a
 * one-second watchdog closes GATTs whose attempts ran past their timeouts. close marks the object
 * closed at once, then tears down on the handler thread.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import com.talveno.dittoffi.BleClientCallbacks
import com.talveno.dittoffi.BleServerCallbacks
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.ditto_add_ble_transport
import com.talveno.dittoffi.ditto_transports_ble_advertisement_heard
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.dittoffi.memScoped
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.transports.DittoSyncPermissions
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.useContents
import com.talveno.kotlinx.cinterop.writeBytes
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.UByte
import kotlin.concurrent.fixedRateTimer

@SuppressLint("MissingPermission")
class StableBluetoothPlatform(
    private val manager: DittoBluetoothManager,
    context: Context,
) : Closeable, ArcStableReference.Owner {

    /**
     * Volatile because threads other than the handler thread read it;
     * advertisingPermissionsGranted treats null as "not granted".
     */
    @Volatile
    var context: Context? = context
        private set

    /**
     * Thread that serialises all GATT work. When null, runOnHandlerThread only logs, and close has
     * nothing to post its teardown to.
     */
    private var handler: Handler? = null

    /**
     * Native transport handle set by addBleTransport and released in close; advertisementHeard
     * reaches native code only through it.
     */
    private val handle = MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>>()

    private var gattCallback: BluetoothGattCallback? = null
    /**
     * Keyed by device address string. Native callers name a peripheral by 16 bytes, which
     * makeAddressFromUuidBytes turns back into this key.
     */
    private val clientL2capChannels = ConcurrentHashMap<String, L2capConnection>()
    /**
     * Values are SystemClock.elapsedRealtime milliseconds; the watchdog cleans up any GATT whose
     * entry is older than CONNECTION_TIMEOUT_MS.
     */
    private val connectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()
    /**
     * Filled by disconnectGatt; the watchdog closes a GATT still listed after
     * DISCONNECTION_TIMEOUT_MS.
     */
    private val disconnectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()
    private val connections = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Volatile so a close on one thread stops runOnHandlerThread on every other thread from
     * enqueuing new work.
     */
    @Volatile
    private var isClosed = false

    /**
     * Created during construction and starts ticking immediately (initialDelay 0), before
     * addBleTransport has run.
     */
    private var watchdogTimer: Timer = initWatchdog()

    fun addBleTransport(ditto: CPointer<CDitto>) {
        // The same stable reference pointer is the context for both client and server callbacks;
        // retain and release let the native side control how long it stays alive.
        arcStableReference.use { reference ->
            val handle =
                ditto_add_ble_transport(
                    ditto,
                    callbacks =
                        BleClientCallbacks.cValue(
                            startScanning = stableBluetoothPlatformStartScanning_cptr,
                            stopScanning = stableBluetoothPlatformStopScanning_cptr,
                            getScanningState = stableBluetoothPlatformGetScanningState_cptr,
                            connectPeripheral = stableBluetoothPlatformConnectPeripheral_cptr,
                            disconnectPeripheral =
                                stableBluetoothPlatformDisconnectPeripheral_cptr,
                            writeToPeripheral = stableBluetoothPlatformWriteToPeripheral_cptr,
                            readL2capFromPeripheral =
                                stableBluetoothPlatformReadL2capFromPeripheral_cptr,
                            sendL2capToPeripheral =
                                stableBluetoothPlatformSendL2capToPeripheral_cptr,
                        ),
                    callbacksContext = reference.asCPointer(),
                    serverCallbacks =
                        BleServerCallbacks.cValue(
                            startAdvertising = stableBluetoothPlatformStartAdvertising_cptr,
                            stopAdvertising = stableBluetoothPlatformStopAdvertising_cptr,
                            getAdvertisingState = stableBluetoothPlatformGetAdvertisingState_cptr,
                            notifyToCentral = stableBluetoothPlatformNotifyToCentral_cptr,
                            readL2capFromCentral = stableBluetoothPlatformReadL2capFromCentral_cptr,
                            sendL2capToCentral = stableBluetoothPlatformSendL2capToCentral_cptr,
                        ),
                    serverCallbacksContext = reference.asCPointer(),
                    retain = retain,
                    release = release,
                )
            // Qualified with the class name because the local val handle shadows the field.
            this@StableBluetoothPlatform.handle.set(handle)
        }
    }

    /**
     * Passes an advertisement heard from a peripheral device on to the transport.
     *
     * @param peripheralUuid The UUID of the peripheral device as a ByteArray. Important: this is
     *   not a "real" UUID that you can translate between formats, e.g. from a string.
     * @param manufacturedData The manufacturer specific data included in the advertisement packet.
     * @param manufacturerDataIncludesId Indicates whether the manufacturer data includes an ID.
     * @param name The advertised name of the peripheral device.
     * @param rssi The Received Signal Strength Indicator (RSSI) value of the advertisement.
     */
    private fun advertisementHeard(
        peripheralUuid: ByteArray,
        manufacturedData: ByteArray?,
        manufacturerDataIncludesId: Boolean,
        name: String?,
        rssi: Float,
    ) {
        handle.use { transportHandle ->
            memScoped {
                // A null manufacturer data or name is passed as null, not as an empty array.
                ditto_transports_ble_advertisement_heard(
                    transportHandle,
                    toUByteArray16AllocPointer(peripheralUuid),
                    manufacturedData?.let { toUnsignedDynamicArrayAllocCValue(it) },
                    manufacturerDataIncludesId,
                    name?.let { toUnsignedDynamicArrayAllocCValue(name) },
                    rssi,
                )
            }
        }
    }

    /**
     * Tracking entries are dropped before the GATT is closed, so the watchdog does not select it
     * again and no L2CAP channel is left pointing at a closed GATT.
     */
    internal fun cleanUpStillConnectingGatt(gatt: BluetoothGatt, address: String) {
        connectionAttemptStartTimes.remove(gatt)
        connections.remove(address)
        clientL2capChannels.remove(address)?.close()
        gatt.disconnect()
        gatt.close()
    }

    /**
     * Restarting the scan makes it run under the current permissions. Advertising is reported Ok
     * only when no server permission is missing; otherwise its last condition stays.
     */
    fun refreshPermissions() {
        runOnHandlerThread {
            doStopScanning()
            doStartScanning()
            if (advertisingPermissionsGranted()) {
                advertisingStateChanged(advertisingState, TransportCondition.Ok)
            }
        }
    }

    /**
     * isClosed is set first so new runOnHandlerThread work is dropped. The teardown is posted to
     * the handler directly, because runOnHandlerThread would now discard it.
     */
    override fun close() {
        isClosed = true
        handler?.post {
            doStopScanning()
            doStopAdvertising()
            watchdogTimer.cancel()
            gattCallback = null
            // Releasing the handle comes after stopping scan and advertising. Clearing handler
            // last makes later runOnHandlerThread calls log instead of posting.
            handle.release()
            handler = null
        }
    }

    /**
     * Keeps the current scanning and advertising state values and only changes the reported
     * condition to BleDisabled.
     */
    fun reportDisabled() {
        runOnHandlerThread {
            scanningStateChanged(scanningState, TransportCondition.BleDisabled)
            advertisingStateChanged(advertisingState, TransportCondition.BleDisabled)
        }
    }

    /**
     * Reads two big-endian longs: bytes 0–7 become the most significant half and bytes 8–15 the
     * least. Fewer than 16 bytes throws BufferUnderflowException.
     */
    private fun makeUuid(uuidBytes: ByteArray): UUID {
        val byteBuffer = ByteBuffer.wrap(uuidBytes)
        return UUID(byteBuffer.getLong(), byteBuffer.getLong())
    }

    /**
     * isClosed is checked only when work is enqueued, so a block posted just before close can
     * still run afterwards.
     */
    private fun runOnHandlerThread(block: () -> Unit) {
        if (isClosed) return

        handler?.let { h ->
            if (h.looper.thread == Thread.currentThread()) {
                block()
            } else {
                h.post { block() }
            }
        }
            ?: InternalDittoLog.d(
                "StableBluetoothPlatform",
                "runOnHandlerThread: handler is null, platform may be closed",
            )
    }

    /**
     * This and makeAddressFromUuidBytes must stay exact inverses, or lookups in
     * clientL2capChannels miss.
     */
    private fun makeUuidBytesFromAddress(address: String): ByteArray {
        return address.toAddressBytes()
    }

    private fun makeAddressFromUuidBytes(uuid: ByteArray): String {
        return uuid.toAddressString()
    }

    /**
     * Return codes: -1 means there is no channel for the address, -2 means conn.read returned
     * null, and otherwise the result is the number of bytes copied into the caller's native
     * buffer.
     */
    internal fun readL2capFromPeripheral(
        peripheralUuid: ByteArray,
        data: CValue<DynamicArray<UByteVarOf<UByte>>>,
    ): Int {
        clientL2capChannels[makeAddressFromUuidBytes(peripheralUuid)]?.let { conn ->
            data.useContents {
                val unwrappedData = this
                val bufferSize = unwrappedData.size
                // Asks for at most the native buffer's capacity, so the copy below cannot overrun
                // it.
                val bytes = conn.read(bufferSize) ?: return -2
                bytes.writeBytes(unwrappedData.array, bytes.size)
                return bytes.size
            }
        }
        return -1
    }

    /**
     * Returns the full data size when send succeeds, 0 when it fails, and -1 when no channel
     * exists for the address.
     */
    internal fun sendL2capToPeripheral(peripheralUuid: ByteArray, data: ByteArray): Int {
        return clientL2capChannels[makeAddressFromUuidBytes(peripheralUuid)]?.let { conn ->
            if (conn.send(data)) {
                data.size
            } else {
                0
            }
        } ?: -1
    }

    /**
     * The log runs on the caller's thread, while unsubscribing and disconnecting run on the
     * handler thread.
     */
    private fun disconnectGatt(gatt: BluetoothGatt) {
        InternalDittoLog.d(
            "StableBluetoothPlatform",
            "Disconnecting from ${gatt.device.address}.",
        )
        runOnHandlerThread {
            // Notifications on both read characteristics are switched off before disconnecting; a
            // characteristic the GATT lacks is skipped.
            for (c in listOf(CHAR_UUID_READ, CHAR_UUID_CONTROL_READ)) {
                findCharacteristicOnGatt(gatt, c)?.let {
                    gatt.setCharacteristicNotification(it, false)
                }
            }
            gatt.disconnect()
            // The start time lets the watchdog force close() if the disconnect never completes.
            disconnectionAttemptStartTimes[gatt] = SystemClock.elapsedRealtime()
        }
    }

    // Busy or unknown-error writes are retried with a growing delay; other failures disconnect.
    private fun writeCharacteristicWithRetry(
        gatt: BluetoothGatt,
        meshDataChar: BluetoothGattCharacteristic,
        data: ByteArray,
        attemptCount: Int = 0,
    ) {
        runOnHandlerThread {
            val writeSucceeded =
                try {
                    // Write without response. The result is compared against status codes, and a
                    // non-success result goes to the retry or disconnect branches.
                    when (
                        val result =
                            writeCharacteristicCompat(
                                gatt,
                                meshDataChar,
                                data,
                                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                            )
                    ) {
                        BluetoothGatt.GATT_SUCCESS -> true
                        BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY,
                        BluetoothStatusCodes.ERROR_UNKNOWN ->
                            if (attemptCount < 10) {
                                // The delay grows linearly: attempt 0 waits 5 ms, attempt 1 waits
                                // 10 ms, up to 50 ms for attempt 9. Ten retries add up to at most
                                // 275 ms before giving up.
                                handler?.postDelayed(
                                    {
                                        writeCharacteristicWithRetry(
                                            gatt,
                                            meshDataChar,
                                            data,
                                            attemptCount + 1,
                                        )
                                    },
                                    5L * (attemptCount + 1),
                                )
                                // True here means a retry is scheduled rather than written, which
                                // keeps the disconnect below from firing.
                                true
                            } else {
                                InternalDittoLog.w(
                                    "StableBluetoothPlatform",
                                    "Write busy after 10 attempts, disconnecting",
                                )
                                false
                            }
                        else -> {
                            InternalDittoLog.w(
                                "StableBluetoothPlatform",
                                "writeToPeripheral failed, disconnecting: $result",
                            )
                            false
                        }
                    }
                } catch (ex: RuntimeException) {
                    // A dead Bluetooth system service also asks the manager to reset Bluetooth, on
                    // top of disconnecting this GATT.
                    if (isDeadSystemException(ex)) {
                        InternalDittoLog.w(
                            "StableBluetoothPlatform",
                            "DeadSystemException in writeToPeripheral: $ex",
                        )
                        manager.requestReset()
                    } else {
                        InternalDittoLog.w(
                            "StableBluetoothPlatform",
                            "System-generated exception for writeToPeripheral: $ex",
                        )
                    }
                    false
                } catch (ex: Exception) {
                    InternalDittoLog.w(
                        "StableBluetoothPlatform",
                        "System-generated exception for writeToPeripheral: $ex",
                    )
                    false
                }
            // Every failure path, including exceptions, ends in a disconnect, which also arms the
            // disconnection timeout.
            if (!writeSucceeded) {
                disconnectGatt(gatt)
            }
        }
    }

    /**
     * The timer thread only posts work, so map scans and GATT closes happen on the handler thread.
     * After close, ticks do nothing until the teardown cancels the timer.
     */
    private fun initWatchdog() =
        fixedRateTimer("ditto-ble-watchdog", initialDelay = 0L, period = 1000L) {
            // Closes GATTs whose disconnect or connect attempt has timed out.
            runOnHandlerThread {
                val now = SystemClock.elapsedRealtime()
                val disconnectThreshold = now - DISCONNECTION_TIMEOUT_MS
                val gattsToDisconnect = mutableListOf<BluetoothGatt>()
                // Expired entries are collected first and removed afterwards, so the map is not
                // changed during its own iteration.
                disconnectionAttemptStartTimes.forEach { (key, timestamp) ->
                    if (timestamp < disconnectThreshold) {
                        gattsToDisconnect.add(key)
                    }
                }
                gattsToDisconnect.forEach { g ->
                    disconnectionAttemptStartTimes.remove(g)
                    // Forced close for a GATT whose disconnect was started more than
                    // DISCONNECTION_TIMEOUT_MS ago.
                    g.close()
                }

                val connectThreshold = now - CONNECTION_TIMEOUT_MS
                val gattsToClean = mutableListOf<BluetoothGatt>()
                connectionAttemptStartTimes.forEach { (key, timestamp) ->
                    if (timestamp < connectThreshold) {
                        gattsToClean.add(key)
                    }
                }
                gattsToClean.forEach { g ->
                    val address = g.device.address
                    // A connect attempt older than CONNECTION_TIMEOUT_MS loses its L2CAP channel
                    // and is disconnected and closed.
                    cleanUpStillConnectingGatt(g, address)
                    connections.remove(address)
                }
            }
        }

    /**
     * A missing context is treated as "permission not granted" and logged rather than thrown.
     */
    private fun advertisingPermissionsGranted(): Boolean {
        val context =
            this.context
                ?: run {
                    InternalDittoLog.w(
                        "StableBluetoothPlatform",
                        "Context is null, cannot check advertising permissions",
                    )
                    return false
                }
        return DittoSyncPermissions(context).bluetoothServerPermissionsGranted()
    }

    /**
     * Granted only when no Bluetooth server permission is reported missing.
     */
    private fun DittoSyncPermissions.bluetoothServerPermissionsGranted(): Boolean =
        missingBluetoothServerPermissions().isEmpty()
}
