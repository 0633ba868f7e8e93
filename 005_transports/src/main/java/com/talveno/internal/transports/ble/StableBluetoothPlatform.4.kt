/*
 * Runs the peripheral side of a Bluetooth LE link: it builds a GATT server callback and
 * advertising callbacks, reacts to central connections, reads and writes, and hands results on
 * through calls such as receivedFromCentral, centralFinishedConnecting and centralMtuUpdated.
 * Every GATT server callback except onPhyUpdate moves its work into runOnHandlerThread before
 * touching state. Advertising starts only from onServiceAdded, using the AdvertisingSet API on
 * Android O and later and AdvertiseCallback otherwise. Maps keyed by device address tie together
 * three events for one central: a PSM read, the later announce write and the server-side L2CAP
 * channel.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import java.io.Closeable
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the GATT server, advertiser and L2CAP server socket for one DittoBluetoothManager. The
 * manager's requestReset is the recovery path whenever a sendResponse call fails and
 * isDeadSystemException accepts the exception.
 */
@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform(
    val manager: DittoBluetoothManager,
) : Closeable, ArcStableReference.Owner {

    /**
     * Used only through safe calls here, so every sendResponse is skipped while this is null.
     */
    private var gattServer: BluetoothGattServer? = null

    /**
     * Set from the adapter in onServiceAdded; a null result there is reported as BleDisabled.
     */
    private var advertiser: BluetoothLeAdvertiser? = null

    /**
     * Built once by initServerCallback; once it is non-null, later calls to that method return
     * early.
     */
    private var serverCallback: BluetoothGattServerCallback? = null

    private var advertiseCallback: AdvertiseCallback? = null

    /**
     * Takes the place of advertiseCallback from Android O on, and like it is created at most once.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private var adsetCallback: AdvertisingSetCallback? = null

    /**
     * Filled only when onAdvertisingSetStarted reports ADVERTISE_SUCCESS.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private var advertisingSet: AdvertisingSet? = null

    /**
     * Server-side L2CAP channels keyed by device address. The presence of an entry is what tells
     * centralFinishedConnecting that L2CAP is available, and a disconnect removes and closes the
     * entry.
     */
    private val serverL2capChannels: ConcurrentHashMap<String, L2capConnection> = ConcurrentHashMap()

    /**
     * Its psm is the answer to a read of CHAR_UUID_PSM; when it is null, or below Android Q, that
     * read gets GATT_FAILURE.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private var l2capServer: BluetoothServerSocket? = null

    /**
     * Refreshed on every connection state change, both connect and disconnect; entries are only
     * added or replaced here.
     */
    private val heardCentrals: ConcurrentHashMap<String, BluetoothDevice> = ConcurrentHashMap()

    /**
     * Holds usable payload sizes per address, already reduced by the 3-byte header in
     * onMtuChanged. Readers fall back to 20 when a central has no entry.
     */
    private val centralMTUs: ConcurrentHashMap<String, Int> = ConcurrentHashMap()

    // devices we believe are reading our psm characteristic, then wanting to setup l2cap
    private val pendingCentralL2CapConnections: ConcurrentHashMap<String, Boolean> = ConcurrentHashMap()

    /**
     * Schedules the 100 ms recheck in onCharacteristicWriteRequest.
     */
    private var handler: Handler? = null
    /**
     * Idempotent: a second call keeps the first callback object and its handlers.
     */
    private fun initServerCallback() {
        if (serverCallback != null)
            return

        serverCallback = object : BluetoothGattServerCallback() {

            override fun onConnectionStateChange(
                device: BluetoothDevice,
                status: Int,
                newState: Int,
            ) {
                // Moves the work onto the handler thread, so the map updates below and the calls
                // they trigger run in that thread's order rather than on the thread that delivered
                // the callback.
                runOnHandlerThread {
                    // A failed status is only logged; the new state is still processed.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w("StableBluetoothPlatform", "Central onConnectionStateChange() failed for " + device.address + ". Status: " + status)
                    }
    
                    // ensure we have a reference to the BluetoothDevice
                    heardCentrals[device.address] = device
    
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> InternalDittoLog.d("StableBluetoothPlatform", "Central connected (" + device.address + ")")
                        // A disconnect tears down per-central state in this order: report the
                        // unsubscription, close and drop any server L2CAP channel, then forget a
                        // pending PSM read so a reconnect starts without it.
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            centralUnsubscribed(makeUuidBytesFromAddress(device.address))
                            InternalDittoLog.d("StableBluetoothPlatform", "Central disconnected (" + device.address + ")")
                            val closed = serverL2capChannels.remove(device.address)
                            closed?.close()
                            pendingCentralL2CapConnections.remove(device.address)
                        }
                    }
                }
            }

            override fun onServiceAdded(status: Int, service: BluetoothGattService) {
                runOnHandlerThread {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w("StableBluetoothPlatform", "Central onServiceAdded() failed for " + service.uuid + ". Status: " + status)
                    }
                    InternalDittoLog.d("StableBluetoothPlatform", "Service added, starting BluetoothLeAdvertiser")
                    // The callback is chosen by the same version check as the start call below, so
                    // the start method finds its matching callback already built.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        initAdvertiseSetCallback()
                    } else {
                        initAdvertiseCallback()
                    }
    
                    // adapter should already be present, but just in case
                    val adapter = adapter
                    // With no adapter the transport still reports Online, but with the
                    // NoBleHardware condition, and advertising is not attempted.
                    if (adapter == null) {
                        advertisingStateChanged(OnlineState.Online, TransportCondition.NoBleHardware)
                        return@runOnHandlerThread
                    }
                    advertiser = adapter.bluetoothLeAdvertiser
                    if (advertiser == null) {
                        InternalDittoLog.i("StableBluetoothPlatform", "Bluetooth advertiser not available, probably disabled")
                        advertisingStateChanged(OnlineState.Online, TransportCondition.BleDisabled)
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startAdvertisingSet()
                    } else {
                        startAdvertiser()
                    }
                }
            }

            override fun onCharacteristicReadRequest(
                device: BluetoothDevice,
                requestId: Int,
                offset: Int,
                characteristic: BluetoothGattCharacteristic,
            ) {
                runOnHandlerThread {
                    // Reading l2capServer is gated on Android Q because the field is marked as
                    // requiring that level.
                    val safeL2capServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        l2capServer
                    } else {
                        null
                    }

                    if (characteristic.uuid == CHAR_UUID_PSM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && safeL2capServer != null) {
                        val psm = safeL2capServer.psm
                        // The PSM goes out as two bytes, high byte first: a psm of 0x0081 (129)
                        // becomes [0x00, 0x81].
                        val psmBytes: ByteArray = byteArrayOf(
                            ((psm shr 8) and 0xff).toByte(),
                            (psm and 0xff).toByte(),
                        )
    
                        // Marks the central as expected to open L2CAP; the announce write in
                        // onCharacteristicWriteRequest checks this flag before it finishes the
                        // connection.
                        pendingCentralL2CapConnections.put(device.address, true)
    
                        try {
                            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, psmBytes)
                        } catch (e: RuntimeException) {
                            // Only dead-system exceptions are absorbed and turned into a manager
                            // reset; any other RuntimeException propagates out of the handler
                            // block.
                            if (isDeadSystemException(e)) {
                                InternalDittoLog.w("StableBluetoothPlatform", "DeadSystemException in sendResponse: $e")
                                manager.requestReset()
                            } else {
                                throw e
                            }
                        }
                    } else {
                        // no PSM to offer for this read: answer with a failure
                        try {
                            // Failure responses use offset 0 and an empty payload, whatever offset
                            // was requested.
                            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, ByteArray(0))
                        } catch (e: RuntimeException) {
                            if (isDeadSystemException(e)) {
                                InternalDittoLog.w("StableBluetoothPlatform", "DeadSystemException in sendResponse: $e")
                                manager.requestReset()
                            } else {
                                throw e
                            }
                        }
                    }
                }
            }

            override fun onCharacteristicWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                characteristic: BluetoothGattCharacteristic,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray,
            ) {
                runOnHandlerThread {
                    if (responseNeeded) {
                        try {
                            // When the central asks for a response, the written bytes are echoed
                            // back with GATT_SUCCESS before the payload is dispatched.
                            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                        } catch (e: RuntimeException) {
                            if (isDeadSystemException(e)) {
                                InternalDittoLog.w("StableBluetoothPlatform", "DeadSystemException in sendResponse: $e")
                                manager.requestReset()
                            } else {
                                throw e
                            }
                        }
                    }
    
                    // Empty writes still get their response but are otherwise ignored. Data and
                    // control writes are forwarded according to their characteristic, and any UUID
                    // other than these and CHAR_UUID_ANNOUNCE is dropped.
                    if (value.isNotEmpty()) {
                        if (characteristic.uuid == CHAR_UUID_WRITE) {
                            val centralUuid = makeUuidBytesFromAddress(device.address)
                            receivedFromCentral(centralUuid, BleDataType.MeshData, value)
                            return@runOnHandlerThread
                        }
                        if (characteristic.uuid == CHAR_UUID_CONTROL_WRITE) {
                            receivedFromCentral(makeUuidBytesFromAddress(device.address), BleDataType.Control, value)
                            return@runOnHandlerThread
                        }
                        if (characteristic.uuid != CHAR_UUID_ANNOUNCE) {
                            return@runOnHandlerThread
                        }
    
                        // There are three outcomes. With no PSM read, the connection finishes at
                        // once, with L2CAP only if a channel already exists. With a PSM read and
                        // the channel present, it finishes at once with L2CAP. With a PSM read but
                        // no channel yet, the check is repeated after 100 ms.
                        val readL2CapPsm = pendingCentralL2CapConnections.containsKey(device.address)
                        val l2capImmediatelyAvailable = serverL2capChannels.containsKey(device.address)
                        if (readL2CapPsm && !l2capImmediatelyAvailable) {
                            // slight chance the server side channel is still forming.
                            // if so, delay a bit
                            handler?.postDelayed({
                                // remove both reads and clears the flag. If a disconnect or
                                // another announce already cleared it, the delayed block does
                                // nothing. For example, a channel that appears at 60 ms is
                                // reported as available, and one that appears at 150 ms is not.
                                val stillAwaitingL2capSetup = pendingCentralL2CapConnections.remove(device.address) ?: false
                                val l2capAvailable = serverL2capChannels.containsKey(device.address)
                                if (stillAwaitingL2capSetup) {
                                    // The MTU defaults to 20 when onMtuChanged has not run for
                                    // this address, which equals a 23-byte MTU minus the 3-byte
                                    // header.
                                    centralFinishedConnecting(makeUuidBytesFromAddress(device.address), value, l2capAvailable, centralMTUs[device.address] ?: 20)
                                }
                            }, 100L)
                        } else {
                            // Clearing the flag here keeps an earlier PSM read from affecting a
                            // later announce.
                            pendingCentralL2CapConnections.remove(device.address)
                            centralFinishedConnecting(makeUuidBytesFromAddress(device.address), value, l2capImmediatelyAvailable, centralMTUs[device.address] ?: 20)
                        }
                    }
                }
            }

            override fun onDescriptorWriteRequest(
                device: BluetoothDevice,
                requestId: Int,
                descriptor: BluetoothGattDescriptor,
                preparedWrite: Boolean,
                responseNeeded: Boolean,
                offset: Int,
                value: ByteArray,
            ) {
                runOnHandlerThread {
                    InternalDittoLog.d("StableBluetoothPlatform", "Descriptor written")
                    if (responseNeeded) {
                        try {
                            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                        } catch (e: RuntimeException) {
                            if (isDeadSystemException(e)) {
                                InternalDittoLog.w("StableBluetoothPlatform", "DeadSystemException in sendResponse: $e")
                                manager.requestReset()
                            } else {
                                throw e
                            }
                        }
                    }
                    // lets use the value provided to see if we're subscribing or not
                    val subscribed = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)
                    // Only the descriptor on CHAR_UUID_READ is acted on. Any value other than
                    // ENABLE_NOTIFICATION_VALUE, including the indication value or a short array,
                    // counts as unsubscribing.
                    if (descriptor.characteristic.uuid == CHAR_UUID_READ) {
                        if (!subscribed) {
                            centralUnsubscribed(makeUuidBytesFromAddress(device.address))
                        }
                        // After any subscription change on this characteristic, a previously
                        // negotiated MTU is sent again; nothing is sent if onMtuChanged has not
                        // run yet.
                        centralMTUs[device.address]?.let { mtu ->
                            centralMtuUpdated(makeUuidBytesFromAddress(device.address), mtu)
                        }
                    }
                }
            }

            override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
                runOnHandlerThread {
                    InternalDittoLog.d("StableBluetoothPlatform", "GattServerCallback: MTU changed to $mtu")
                    // The 3-byte header is subtracted: an MTU of 185 leaves 182 bytes of payload.
                    val mtuWithoutHeader = mtu - 3
                    centralMTUs.put(device.address, mtuWithoutHeader)
                    centralMtuUpdated(makeUuidBytesFromAddress(device.address), mtuWithoutHeader)
                }
            }

            // Runs directly on the callback thread and only logs, touching no shared state.
            override fun onPhyUpdate(device: BluetoothDevice, txPhy: Int, rxPhy: Int, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    when (status) {
                        // Status 0x06 is logged as a warning, with the message naming it
                        // GATT_REQUEST_NOT_SUPPORTED; every other failing status is logged as an
                        // error.
                        0x06 -> InternalDittoLog.w("StableBluetoothPlatform", "Could not set preferred data rate with remote device " + device.address + ": GATT_REQUEST_NOT_SUPPORTED")
                        else -> InternalDittoLog.e("StableBluetoothPlatform", "onPhyUpdate() failed for " + device.address + ". Status: " + status)
                    }
                } else {
                    val txPhyString = phyCodeToString(txPhy)
                    val rxPhyString = phyCodeToString(rxPhy)
                    InternalDittoLog.d("StableBluetoothPlatform", "GattServerCallback onPhyUpdate: txPhy $txPhyString rxPhy $rxPhyString")
                }
            }

            // Maps PHY codes 1, 2 and 3 to names for logging; any other value is printed as a
            // number.
            private fun phyCodeToString(code: Int): String {
                return when (code) {
                    1 -> "PHY_LE_1M"
                    2 -> "PHY_LE_2M"
                    3 -> "PHY_LE_CODED"
                    else -> ("PHY Code: $code")
                }
            }

            // A successful notification tells the central path it may send again; a failed one is
            // logged and signals nothing.
            override fun onNotificationSent(device: BluetoothDevice, status: Int) {
                runOnHandlerThread {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w("StableBluetoothPlatform", "onNotificationSent() failed for " + device.address + ". Status: " + status)
                        return@runOnHandlerThread
                    }
                    centralReadyToSend(makeUuidBytesFromAddress(device.address))
                }
            }
        }
    }

    /**
     * Builds the callback for the older advertiser once; both outcomes are reported through
     * advertisingStateChanged on the handler thread.
     */
    private fun initAdvertiseCallback() {
        if (advertiseCallback != null)
            return

        advertiseCallback = object : AdvertiseCallback() {

            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                InternalDittoLog.d("StableBluetoothPlatform", "Advertising start success, in-effect settings: $settingsInEffect")
                runOnHandlerThread {
                    advertisingStateChanged(OnlineState.Online, TransportCondition.Ok)
                }
            }

            // Any start failure, whatever its error code, is reported as NoBlePeripheralPermission
            // while the state stays Online.
            override fun onStartFailure(errorCode: Int) {
                InternalDittoLog.e("StableBluetoothPlatform", """
                        Meshline Bluetooth LE sync is restricted due to missing Bluetooth permissions.
                        Failed to start advertising with error code: $errorCode.
                        Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().
                        <https://meshline.example/link/android-permissions>
                        """.trimIndent().replace("\n", " "))
                runOnHandlerThread {
                    advertisingStateChanged(OnlineState.Online, TransportCondition.NoBlePeripheralPermission)
                }
            }
        }
    }

    /**
     * Builds the AdvertisingSet callback once. It is used only from Android O on, matching the
     * branch in onServiceAdded.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun initAdvertiseSetCallback() {
        if (adsetCallback != null) {
            return
        }

        adsetCallback = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
                InternalDittoLog.d("StableBluetoothPlatform", "Advertising start success")
                // Only ADVERTISE_SUCCESS keeps the set. Any other status reports GoingOffline with
                // GenericFailure and leaves advertisingSet unchanged.
                if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    runOnHandlerThread {
                        advertisingStateChanged(OnlineState.Online, TransportCondition.Ok)
                    }
                    this@StableBluetoothPlatform.advertisingSet = advertisingSet
                } else {
                    runOnHandlerThread {
                        advertisingStateChanged(OnlineState.GoingOffline, TransportCondition.GenericFailure)
                    }
                }
            }

            // The stop and scan-response callbacks only defer to the base class, so stopping a set
            // neither clears advertisingSet nor reports a state change.
            override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) {
                super.onAdvertisingSetStopped(advertisingSet)
            }

            override fun onScanResponseDataSet(advertisingSet: AdvertisingSet?, status: Int) {
                super.onScanResponseDataSet(advertisingSet, status)
            }
        }
    }
}
