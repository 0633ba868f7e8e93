/*
 * Drives the central side of a BLE link through one shared BluetoothGattCallback that runs each
 * step of a handshake with a peripheral. After connecting it discovers services, enables
 * notifications on READ and then on CONTROL_READ one descriptor write at a time, optionally reads
 * a PSM and opens an L2CAP channel, and finally writes an announcement whose completion reports
 * the peer as Connected. Later notifications, MTU changes and disconnects are passed on with the
 * peer identified by makeUuidBytesFromAddress. All state is held in concurrent maps keyed by
 * device address, or by BluetoothGatt for attempt timestamps. Callbacks that act on this state run
 * their body through runOnHandlerThread.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.ConnectState
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Lint's permission check is turned off for the Bluetooth calls below, and nothing in this class
 * checks runtime permissions itself.
 */
@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform(
    dittoFfi: DittoFfi,
) : Closeable, ArcStableReference.Owner {

    /**
     * One callback object is shared by every GATT connection, so each handler must find its
     * per-peer state through the gatt or its device address.
     */
    private var gattCallback: BluetoothGattCallback? = null

    /**
     * The connect thread writes to this map and the handler thread reads it, so it is concurrent.
     * Having a key here when the announce write completes is what reports l2capAvailable as true
     * for that address.
     */
    private val clientL2capChannels = ConcurrentHashMap<String, L2capConnection>()

    // Established connections and their MTU values
    private val peripheralMTUs = ConcurrentHashMap<String, Int>()

    // Map of peripheral addresses to their CONTROL_READ char's notify descriptor
    private val controlNotifyDescriptors = ConcurrentHashMap<String, BluetoothGattDescriptor>()

    @Volatile
    private var use2MPhy: Boolean = false

    /**
     * These maps are keyed by the BluetoothGatt object rather than the address, so two gatts for
     * the same device keep separate entries. An entry is removed when the announce write succeeds
     * or when disconnect cleanup runs for that gatt.
     */
    internal val connectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()
    /**
     * Entries are cleared in the disconnect cleanup branch for every gatt, whether or not it is
     * the stored connection for its address.
     */
    internal val disconnectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()

    /**
     * Holds the current gatt per address. Callbacks compare against it to reject a second gatt for
     * the same device, and only the stored gatt's disconnect removes the entry.
     */
    private val connections = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * Runs in the constructor so gattCallback is non-null as soon as the object exists.
     */
    init {
        initGattCallback()
    }

    /**
     * The early return makes this idempotent, so a repeat call does not replace a callback object
     * that is already in use.
     */
    private fun initGattCallback() {
        if (gattCallback != null) return

        gattCallback =
            object : BluetoothGattCallback() {
                // The transition is classified by resolveGattConnectionStateAction from the raw
                // status, the new state and whether this gatt is the stored one. Each branch below
                // then acts on the returned action.
                override fun onConnectionStateChange(
                    gatt: BluetoothGatt,
                    status: Int,
                    newState: Int,
                ) = runOnHandlerThread {
                    // This is false both when no entry exists for the address and when a different
                    // BluetoothGatt is stored, for example a second connection to the same device.
                    val isKnownGatt = connections[gatt.device.address] == gatt

                    when (
                        val action = resolveGattConnectionStateAction(status, newState, isKnownGatt)
                    ) {
                        is GattConnectionStateAction.CleanUpDisconnected -> {
                            if (action.wasError) {
                                InternalDittoLog.w(
                                    TAG,
                                    "GATT disconnected with error for ${gatt.device.address}. status = ${action.status}",
                                )
                            } else {
                                InternalDittoLog.d(
                                    tag = TAG,
                                    "Disconnected from remote peripheral ${gatt.device.address}",
                                )
                            }

                            // Only the stored gatt reports Disconnected and drops the
                            // address-keyed entries. An extraneous gatt sharing the address must
                            // not tear down the live connection's state.
                            if (action.isKnownGatt) {
                                connectionStateChanged(
                                    peer = makeUuidBytesFromAddress(gatt.device.address),
                                    connectState = ConnectState.Disconnected,
                                    l2capAvailable = false,
                                    mtu = 0u,
                                )
                                connections.remove(gatt.device.address)
                                // Any client L2CAP channel for the address is closed together with
                                // the GATT link, so it does not outlive the gatt that negotiated
                                // it.
                                clientL2capChannels.remove(gatt.device.address)?.let { channel ->
                                    InternalDittoLog.d(
                                        TAG,
                                        "L2CAP client: disconnect cleanup for ${gatt.device.address}",
                                    )
                                    channel.close()
                                }
                            }

                            // Timestamps are keyed by this gatt object, so they are cleared
                            // whether or not it was known. close() comes last because no further
                            // callbacks arrive for a closed gatt.
                            disconnectionAttemptStartTimes.remove(gatt)
                            connectionAttemptStartTimes.remove(gatt)
                            gatt.close()
                        }

                        GattConnectionStateAction.AwaitDisconnect -> {
                            // The contract for this method is that closing the BluetoothGatt
                            // ensures no further callbacks will occur.
                            // Since we don't close it until we
                            // receive STATE_DISCONNECTED, we don't need to watch for a timeout
                            // of STATE_DISCONNECTING.
                            connectionStateChanged(
                                peer = makeUuidBytesFromAddress(gatt.device.address),
                                connectState = ConnectState.Disconnecting,
                                l2capAvailable = false,
                                mtu = 0u,
                            )

                            InternalDittoLog.d(TAG, "Disconnecting from remote peripheral ${gatt.device.address}")
                        }

                        // The connected branch only starts service discovery. The rest of the
                        // handshake continues in onServicesDiscovered.
                        GattConnectionStateAction.ProceedWithConnection -> {
                            InternalDittoLog.d(
                                TAG,
                                "Connected to remote peripheral ${gatt.device.address}, discovering services",
                            )

                            // setPreferredPhy exists only from API 26, hence the version check.
                            // The call states a preference for 2M in both directions and does not
                            // force it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && use2MPhy) {
                                gatt.setPreferredPhy(
                                    BluetoothDevice.PHY_LE_2M_MASK,
                                    BluetoothDevice.PHY_LE_2M_MASK,
                                    BluetoothDevice.PHY_OPTION_NO_PREFERRED,
                                )
                            }

                            gatt.discoverServices()
                        }

                        is GattConnectionStateAction.DisconnectDueToError -> {
                            InternalDittoLog.w(
                                TAG,
                                "GATT error for ${gatt.device.address} in state $newState. status = ${action.status}. Disconnecting.",
                            )

                            // This branch removes nothing from the maps and does not close the
                            // gatt; that work is left to disconnectGatt and later callbacks.
                            disconnectGatt(gatt)
                        }

                        GattConnectionStateAction.Ignore -> {
                            // This returns from the runOnHandlerThread lambda only, so the event
                            // is dropped without any logging.
                            return@runOnHandlerThread
                        }

                        // A second gatt for an address whose stored gatt differs is disconnected,
                        // and the stored connection is left untouched.
                        GattConnectionStateAction.DisconnectDuplicateGatt -> {
                            InternalDittoLog.w(
                                TAG,
                                "Cleaning up a second extraneous BluetoothGatt for ${gatt.device.address}",
                            )

                            disconnectGatt(gatt)
                        }
                    }
                }

                // Checks that both notify characteristics and their CCC descriptors exist, and
                // disconnects on the first one missing. It enables local notifications and caches
                // the CONTROL_READ descriptor, then writes only READ's descriptor, because a gatt
                // accepts one outstanding descriptor write at a time.
                override fun onServicesDiscovered(
                    gatt: BluetoothGatt,
                    status: Int,
                ) = runOnHandlerThread {
                    // When discovery fails, no characteristic lookups are attempted and the gatt
                    // is disconnected.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w(
                            TAG,
                            "onServicesDiscovered: status $status encountered for ${gatt.device.address}! Disconnecting GATT.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // Get READ characteristic
                    val readChar =
                        findCharacteristicOnGatt(gatt, CHAR_UUID_READ)
                    if (readChar == null) {
                        InternalDittoLog.w(
                            TAG,
                            "Read characteristic was null for ${gatt.device.address}. Disconnecting GATT.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // The CCC descriptor is needed because the peripheral only sends notifications
                    // after it is written. setCharacteristicNotification alone enables delivery on
                    // this side only.
                    val dataNotify = readChar.getDescriptor(CCC_DESCRIPTOR_UUID)
                    if (dataNotify == null) {
                        InternalDittoLog.w(
                            TAG,
                            "Failed to find/save notify descriptor for connecting device ${gatt.device.address}. Disconnecting GATT.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // This enables local delivery for READ. The peripheral starts notifying only
                    // after the descriptor write further down succeeds.
                    gatt.setCharacteristicNotification(readChar, true)

                    // Get READ CONTROL characteristic
                    val readControlChar =
                        findCharacteristicOnGatt(gatt, CHAR_UUID_CONTROL_READ)
                    if (readControlChar == null) {
                        InternalDittoLog.w(
                            TAG,
                            "Read control characteristic was null for ${gatt.device.address}. Disconnecting GATT.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // CONTROL_READ is checked fully before any write starts, so a peripheral
                    // missing it is dropped before any subscription is made.
                    val controlNotify = readControlChar.getDescriptor(CCC_DESCRIPTOR_UUID)
                    if (controlNotify == null) {
                        InternalDittoLog.w(
                            TAG,
                            "Failed to find/save notify descriptor for connecting device ${gatt.device.address}. Disconnecting GATT.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    gatt.setCharacteristicNotification(readControlChar, true)

                    // The descriptor is cached per address so onDescriptorWrite can issue the
                    // CONTROL_READ subscription once the READ write completes.
                    controlNotifyDescriptors[gatt.device.address] = controlNotify

                    // Wait for a callback on onDescriptorWrite to subscribe to CONTROL_READ. Once
                    // we do, we can read the PSM and advertise our presence with our GUID.
                    InternalDittoLog.d(TAG, "Subscribing to READ")

                    // A RuntimeException that isDeadSystemException accepts is logged and turned
                    // into a reset request on manager. Any other exception is rethrown out of the
                    // handler-thread block.
                    try {
                        writeDescriptorCompat(
                            gatt,
                            dataNotify,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        )
                    } catch (e: RuntimeException) {
                        if (isDeadSystemException(e)) {
                            InternalDittoLog.w(TAG, "DeadSystemException in writeDescriptor: $e")
                            manager.requestReset()
                        } else {
                            throw e
                        }
                    }
                }

                // A failed write disconnects. After any successful write, peripheralReadyToSend
                // lets queued data continue, and a write to ANNOUNCE also finishes the handshake.
                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) = runOnHandlerThread {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w(
                            TAG,
                            "Characteristic write failed for ${characteristic.uuid}, status: $status. Disconnecting gatt.",
                        )

                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    when (characteristic.uuid) {
                        // Writing ANNOUNCE is the last handshake step, so the connection attempt's
                        // timestamp is dropped here.
                        CHAR_UUID_ANNOUNCE -> {
                            // This is the final step in our "handshake" with a peripheral
                            connectionAttemptStartTimes.remove(gatt)

                            // The MTU comes from onMtuChanged, or 20 if none was recorded: a raw
                            // 185 stored as 182 reports 182u, and no entry reports 20u. The
                            // announce is written only after the L2CAP attempt ends, so the
                            // channel map already reflects that attempt.
                            connectionStateChanged(
                                peer = makeUuidBytesFromAddress((gatt.device.address)),
                                connectState = ConnectState.Connected,
                                l2capAvailable = clientL2capChannels.containsKey(gatt.device.address),
                                mtu = (peripheralMTUs[gatt.device.address] ?: 20).toUInt(),
                            )
                        }
                    }

                    // Try to pump out remaining data to the peripheral
                    peripheralReadyToSend(
                        peer = makeUuidBytesFromAddress((gatt.device.address)),
                    )
                }

                // Below API 33 the platform calls this three-argument form, which forwards the
                // characteristic's value to the four-argument overload. From API 33 the platform
                // calls the four-argument form directly, so skipping it here avoids handling a
                // read twice.
                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        onCharacteristicRead(
                            gatt,
                            characteristic,
                            characteristic.valueOrEmpty(),
                            status,
                        )
                    }
                }

                override fun onCharacteristicRead(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                    status: Int,
                ) = runOnHandlerThread {
                    // A successful read is acted on only for the PSM characteristic. A failed read
                    // of any characteristic disconnects the gatt.
                    when (status) {
                        BluetoothGatt.GATT_SUCCESS -> {
                            // createInsecureL2capChannel exists only from API 29, so the L2CAP
                            // path is limited to Q and above.
                            when (Build.VERSION.SDK_INT) {
                                in Build.VERSION_CODES.Q..Int.MAX_VALUE -> {
                                    // The read must be the PSM with exactly two bytes. For
                                    // example, bytes 0x01 and 0x81 give (1 shl 8) + 129 = 385; the
                                    // 0xFF masks stop a byte above 0x7F from sign-extending to a
                                    // negative Int.
                                    if (characteristic.uuid == CHAR_UUID_PSM &&
                                        status == BluetoothGatt.GATT_SUCCESS && value.size == 2
                                    ) {
                                        // PSM value is big endian
                                        val psm = ((value[0].toInt() and 0xFF) shl 8) + (value[1].toInt() and 0xFF)

                                        // The socket comes back unconnected. The address is
                                        // captured now so the thread below logs and keys by it
                                        // without going back through the gatt.
                                        val clientL2capSocket = gatt.device.createInsecureL2capChannel(psm)
                                        val peripheralAddress = gatt.device.address

                                        // Connecting the socket is slow, so it runs on its own thread
                                        Thread(
                                            null,
                                            {
                                                // connect() blocks until the channel opens or fails,
                                                // which is why it runs off the handler thread.
                                                try {
                                                    clientL2capSocket.connect()
                                                    InternalDittoLog.d(
                                                        TAG,
                                                        "L2CAP client: connected to remote channel for address $peripheralAddress",
                                                    )

                                                    // put returns any channel already stored for the
                                                    // address, and that channel is closed so each
                                                    // address keeps at most one.
                                                    clientL2capChannels
                                                        .put(
                                                            peripheralAddress,
                                                            L2capConnection(
                                                                peripheralId =
                                                                    makeUuidBytesFromAddress(
                                                                        peripheralAddress,
                                                                    ),
                                                                socket = clientL2capSocket,
                                                                isServer = false,
                                                                platform = WeakReference(this@StableBluetoothPlatform),
                                                            ),
                                                        )
                                                        ?.close()
                                                    // The gatt may have been disconnected or replaced
                                                    // while connect() blocked, and its cleanup may
                                                    // already have run. In that case the new channel is
                                                    // removed and closed so nothing keeps it.
                                                    if (connections[peripheralAddress] != gatt) {
                                                        clientL2capChannels.remove(peripheralAddress)?.close()
                                                    }
                                                } catch (exception: Exception) {
                                                    // Failures in close are swallowed. A failed L2CAP
                                                    // attempt is only logged, and the handshake still
                                                    // goes on to the announce without a channel.
                                                    runCatching {
                                                        clientL2capSocket.close()
                                                    }

                                                    InternalDittoLog.d(
                                                        tag = TAG,
                                                        message =
                                                            "L2CAP client: exception connecting to " +
                                                                "$peripheralAddress remote psm $exception",
                                                    )
                                                }

                                                // Announce ourselves once the L2CAP attempt is done
                                                runOnHandlerThread {
                                                    // The announce goes back to the handler thread on
                                                    // both the success and the failure path, so the
                                                    // handshake continues whatever the L2CAP result.
                                                    writeOurAnnounceToGatt(gatt)
                                                }
                                            },
                                            "ditto-ble-l2cap-client",
                                        ).start()
                                    }
                                }
                                in Build.VERSION_CODES.O..Build.VERSION_CODES.P -> {
                                    // L2CAP not supported, do nothing
                                }
                            }
                        }
                        else -> {
                            // Any read status other than success ends the connection, whichever
                            // characteristic was read.
                            InternalDittoLog.w(
                                TAG,
                                "Characteristic read failed for ${characteristic.uuid}, status: $status. Disconnecting from ${gatt.device.address}.",
                            )

                            disconnectGatt(gatt)
                        }
                    }
                }

                // This mirrors the legacy read overload: below API 33 it forwards to the
                // value-carrying form, and from API 33 the platform calls that form itself.
                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                ) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        onCharacteristicChanged(gatt, characteristic, characteristic.valueOrEmpty())
                    }
                }

                override fun onCharacteristicChanged(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    value: ByteArray,
                ) = runOnHandlerThread {
                    // Ensure messages only come from the most recently established GATT
                    val existingGatt = connections[gatt.device.address]
                    // Data is accepted only from the gatt stored for the address. Any other gatt
                    // delivering notifications is disconnected, and its value is discarded.
                    if (existingGatt != gatt) {
                        InternalDittoLog.w(
                            TAG,
                            "onCharacteristicChanged received with second extraneous GATT (${gatt.device.address}). Disconnecting the new one.",
                        )
                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // Empty notifications are dropped before routing, so receivedFromPeripheral
                    // never receives a zero-length array from here.
                    if (value.isEmpty()) {
                        return@runOnHandlerThread
                    }

                    when (characteristic.uuid) {
                        // The characteristic picks the data type: READ carries mesh data, and
                        // CONTROL_READ carries control data.
                        CHAR_UUID_READ -> {
                            receivedFromPeripheral(
                                peer = makeUuidBytesFromAddress((gatt.device.address)),
                                dataType = BleDataType.MeshData,
                                data = value,
                            )
                        }

                        CHAR_UUID_CONTROL_READ -> {
                            receivedFromPeripheral(
                                peer = makeUuidBytesFromAddress((gatt.device.address)),
                                dataType = BleDataType.Control,
                                data = value,
                            )
                        }

                        else -> {
                            // A notification from any other characteristic is logged and dropped,
                            // and the connection stays up.
                            InternalDittoLog
                                .w(TAG, "Unexpectedly received characteristic changed for ${characteristic.uuid}")
                        }
                    }
                }

                // Handles the second and third steps of the subscription chain. A completed READ
                // subscription triggers the CONTROL_READ write, and a completed CONTROL_READ
                // subscription moves on to the PSM read or straight to the announce.
                override fun onDescriptorWrite(
                    gatt: BluetoothGatt,
                    descriptor: BluetoothGattDescriptor,
                    status: Int,
                ) = runOnHandlerThread {
                    // A failed CCC write for either characteristic disconnects, so the handshake
                    // never continues with only one subscription in place.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w(
                            TAG,
                            "onDescriptorWrite failed. status $status, char_uuid ${descriptor.characteristic.uuid}. Disconnecting from ${gatt.device.address}.",
                        )

                        disconnectGatt(gatt)
                        return@runOnHandlerThread
                    }

                    // Note that descriptor.value is not necessarily approved, as if CCC_DESCRIPTOR_VALUE was
                    // set, that doesn't mean the notification was successfully enabled, so we can't bank on it.

                    if (descriptor.characteristic.uuid == CHAR_UUID_READ) {
                        // We successfully subscribed to READ. Now let's subscribe to CONTROL_READ.
                        val controlNotify =
                            controlNotifyDescriptors[gatt.device.address]
                        // The cache entry is written only by onServicesDiscovered, so without it
                        // the subscription chain cannot go on.
                        if (controlNotify == null) {
                            InternalDittoLog.e(
                                TAG,
                                "Unable to find cached notify descriptor for peripheral ${gatt.device.address}, disconnecting.",
                            )

                            disconnectGatt(gatt)
                            return@runOnHandlerThread
                        }

                        InternalDittoLog.d(TAG, "Subscribing to CONTROL_READ")

                        // The same dead-system handling as in onServicesDiscovered applies: a
                        // matching exception requests a reset, and any other is rethrown.
                        try {
                            writeDescriptorCompat(
                                gatt,
                                controlNotify,
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                            )
                        } catch (e: RuntimeException) {
                            if (isDeadSystemException(e)) {
                                InternalDittoLog.w(TAG, "DeadSystemException in writeDescriptor: $e")
                                manager.requestReset()
                            } else {
                                throw e
                            }
                        }
                    } else if (descriptor.characteristic.uuid == CHAR_UUID_CONTROL_READ) {
                        // We have successfully subscribed to CONTROL_READ. Next we will read the PSM and
                        // send our announcement.
                        // If this device doesn't support L2CAP, there is no need to read that
                        // characteristic.
                        val psmChar = findCharacteristicOnGatt(gatt, CHAR_UUID_PSM)
                        // The PSM is read only if the peripheral exposes it and this device is API
                        // 29 or above. Otherwise the announce is written at once.
                        if (psmChar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                gatt.readCharacteristic(psmChar)
                            } catch (e: RuntimeException) {
                                // A dead-system failure of the PSM read requests a reset, and any
                                // other RuntimeException is rethrown.
                                if (isDeadSystemException(e)) {
                                    InternalDittoLog.w(
                                        TAG,
                                        "DeadSystemException in readCharacteristic: $e",
                                    )
                                    manager.requestReset()
                                } else {
                                    throw e
                                }
                            }
                        } else {
                            // Both subscriptions were successful, push our announcement via WRITE
                            writeOurAnnounceToGatt(gatt)
                        }
                    }
                }

                // RSSI results are ignored, and this handler does not hop to the handler thread.
                override fun onReadRemoteRssi(
                    gatt: BluetoothGatt,
                    rssi: Int,
                    status: Int,
                ) {
                }

                // A failed status is only logged. The adjusted value is still stored and reported.
                override fun onMtuChanged(
                    gatt: BluetoothGatt,
                    rawMtu: Int,
                    status: Int,
                ) = runOnHandlerThread {
                    // Three bytes go to the ATT header, so a raw 247 leaves 244 for payload.
                    val mtu = rawMtu - 3 // account for ATT headers

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        InternalDittoLog.w(
                            TAG,
                            "onMtuChanged() failed for ${gatt.device.address}, status $status",
                        )
                    }

                    InternalDittoLog.d(TAG, "MTU changed to $mtu")

                    // The stored value is what the Connected report uses once the announce write
                    // completes.
                    peripheralMTUs[gatt.device.address] = mtu

                    peripheralMtuUpdated(
                        peer = makeUuidBytesFromAddress(gatt.device.address),
                        mtuLength = mtu,
                    )
                }

                // A service change is only logged here, and no new service discovery is started.
                override fun onServiceChanged(gatt: BluetoothGatt) {
                    InternalDittoLog.d(TAG, "onServiceChanged for ${gatt.device.address}")
                }
            }
    }

    companion object {
        /**
         * All log lines from this class use this tag.
         */
        private const val TAG = "StableBluetoothPlatform"
    }
}
