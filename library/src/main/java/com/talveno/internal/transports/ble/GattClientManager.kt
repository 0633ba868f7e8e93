/*
 * Opens and runs BLE GATT client links to remote peripherals on Android, taking each link through
 * a fixed handshake before reporting it connected. connectPeripheral stores one BluetoothGatt per
 * address with a start time. GattCallback events, posted to the handler thread, then move the link
 * forward: service discovery, two CCC descriptor writes, an optional PSM read and L2CAP socket
 * connect, and finally the ANNOUNCE write, whose completion reports Connected. Every GATT
 * operation for an address passes through that address's CommandQueue, so only one is in flight,
 * and a terminal callback completes the pending op only when it matches that op. disconnectGatt,
 * cleanUpStillConnectingGatt and closeAllConnections share the teardown of the per-address maps,
 * and runWatchdogTick clears connects that hang and requests a reset when a disconnect never
 * completes.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.SystemClock

import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.SendResult
import com.talveno.internal.InternalDittoLog
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.cValue
import com.talveno.kotlinx.cinterop.useContents
import com.talveno.kotlinx.cinterop.writeBytes

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Central-mode BLE transport: dials peripherals found by the platform, drives the GATT client handshake
 * (services → notify subscribe → optional PSM read / L2CAP connect → ANNOUNCE write), serializes GATT
 * operations per peer through a [CommandQueue] of [BleClientOperation]s with a timeout, and owns the
 * per-peer L2CAP client channels.
 */
@SuppressLint("MissingPermission")
internal class GattClientManager(
    private val context: BlePlatformContext,
    private val peripheralLookup: (address: String) -> BluetoothDevice?,
    private val scanningAnnounce: () -> String,
    private val platformRef: WeakReference<StableBluetoothPlatform>,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) : BleModule {

    // Shared client BluetoothGattCallback, created lazily on first connect.
    private var gattCallback: BluetoothGattCallback? = null

    // L2CAP client CoC channels keyed by peer address.
    private val clientL2capChannels = ConcurrentHashMap<String, L2capConnection>()

    // Negotiated peripheral MTU (payload bytes, attribute header already subtracted) keyed by peer
    // address. Populated by onMtuChanged; reported when the ANNOUNCE write completes.
    private val peripheralMTUs = ConcurrentHashMap<String, Int>()

    // Per-peer GATT command queue, keyed by peer address. Owns FIFO ordering, single-in-flight execution,
    // and the 10 s operation timeout for every GATT op on one link. Created lazily in [queueFor] and
    // retired in [disposeConnectionState].
    private val commandQueues = ConcurrentHashMap<String, CommandQueue<BleClientOperation>>()

    // Runs each queued operation and handles operation timeouts.
    private val gattCommandCallback = object : CommandQueueCallback<BleClientOperation>() {
        // Called by the queue when an op becomes the one in flight. Each execute* handler looks up
        // the live gatt by the op's device address rather than holding one, so an op queued for a
        // link that has since gone away finds nothing and is dropped.
        override fun onNewOperation(operation: BleClientOperation) {
            // Route each queued op to its handler. A `false` return means nothing was issued, so the
            // pending op is completed here to let the queue drain.
            val handled = when (operation) {
                is CharacteristicWrite -> this@GattClientManager.executeCharacteristicWrite(operation)
                is DescriptorWrite -> this@GattClientManager.executeDescriptorWrite(operation)
                is CharacteristicRead -> this@GattClientManager.executeCharacteristicRead(operation)
                is ConnectL2CapSocket -> this@GattClientManager.executeConnectL2capSocket(operation)
                is Prefer2MPhy -> this@GattClientManager.executePrefer2MPhy(operation)
                is DiscoverServices -> this@GattClientManager.executeDiscoverServices(operation)
                else -> {
                    // Covers any BleClientOperation subtype without a handler here. Returning
                    // false completes it at once, so later ops are not held up until the timeout.
                    InternalDittoLog.w(TAG, "Unhandled queued BLE operation (not routed): $operation")
                    false
                }
            }
            // The queue is looked up again by address. If disconnectGatt or a cleanup retired it
            // during the handler call, the lookup is null and nothing is completed.
            if (!handled) {
                commandQueues[operation.device.address]?.completePendingCommand()
            }
        }

        // Runs when an op stays pending longer than OPERATION_TIMEOUT_MS (10 000 ms), the timeout
        // given to every queue in queueFor. The reaction depends on the op type: an L2CAP connect
        // falls back to GATT, a PHY request is only logged, and any other op tears the link down.
        override fun onOperationTimeout(operation: BleClientOperation) {
            InternalDittoLog.w(TAG, "BLE operation timed out: $operation")
            val address = operation.device.address
            // Advance the queue first so the next queued op can run, then escalate.
            commandQueues[address]?.completePendingCommand()
            // For Prefer2MPhy, completing the pending command is all that is needed, because the
            // DiscoverServices queued right after it in onConnectionStateChange becomes the next
            // op.
            when (operation) {
                is ConnectL2CapSocket -> {
                    // An L2CAP connect that hangs ⇒ give up on L2CAP for this peer: proceed with the
                    // normal GATT announce so the connection still progresses.
                    InternalDittoLog.w(TAG, "L2CAP connect timed out for $address; falling back to GATT")
                    // A late socket from the abandoned connect then finds that queue.pending is no
                    // longer its op, and executeConnectL2capSocket closes it instead of storing
                    // it. enqueueAnnounceWrite itself disconnects if the ANNOUNCE characteristic
                    // is missing.
                    connections[address]?.let { enqueueAnnounceWrite(it) }
                }
                is Prefer2MPhy ->
                    InternalDittoLog.w(TAG, "PHY negotiation timed out for $address; proceeding with service discovery")
                else -> {
                    // A hung GATT op means the connection is broken.
                    connections[address]?.let { disconnectGatt(it) }
                }
            }
        }
    }

    // Cached notify descriptors keyed by peer address. Populated in onServicesDiscovered; removed in
    // disposeConnectionState.
    private val notifyDescriptors =
        ConcurrentHashMap<String, MutableMap<UUID, BluetoothGattDescriptor>>()

    // Opt-in 2M-PHY preference; read in onConnectionStateChange.
    @Volatile
    private var use2MPhy = false

    /**
     * GATTs held warm for a later reconnect, while the core's warm-GATT-cache parameter is on.
     */
    private var warmGattCache: WarmGattCache<BluetoothGatt>? = null

    fun setWarmGattCacheEnabled(enabled: Boolean) {
        warmGattCache = if (enabled) WarmGattCache(WARM_GATT_CACHE_MAX_ENTRIES, { it.close() }) { InternalDittoLog.d(TAG, it) } else null
    }

    /**
     * Only affects links that reach the connected state after the call. Links already past
     * onConnectionStateChange keep the path that was chosen for them.
     */
    fun setUse2MPhy(value: Boolean) {
        use2MPhy = value
    }

    // Connection watchdog state: start times of active connection attempts / disconnect attempts keyed by
    // the GATT instance.
    private val connectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()
    /**
     * Keyed by the gatt object, not the address. connectPeripheral records the connect start, and
     * it is removed when the ANNOUNCE write completes or on teardown. disconnectGatt records the
     * disconnect start, and it is removed by the disconnected callback. Both maps use
     * SystemClock.elapsedRealtime() milliseconds and are read by runWatchdogTick.
     */
    private val disconnectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()

    // Map of target peripheral to GATT client, keyed by device address.
    private val connections = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * Runs closeAllConnections directly on the calling thread instead of posting it to the
     * handler.
     */
    override fun close() {
        closeAllConnections()
    }

    /**
     * A single instance serves every BluetoothGatt this class opens. Each override finds its peer
     * through gatt.device.address, and all except onServiceChanged and onReadRemoteRssi post their
     * work to the handler thread, so map and queue updates stay in order with the rest of the
     * class.
     */
    private inner class GattCallback : BluetoothGattCallback() {

        /**
         * Maps the platform's (status, newState) pair, together with whether this gatt is the one
         * stored for its address, onto a GattConnectionStateAction. The when branches then carry
         * out that action's side effects.
         */
        override fun onConnectionStateChange(
            gatt: BluetoothGatt,
            status: Int,
            newState: Int,
        ) {
            context.runOnHandlerThread {
                // Evaluate the state machine first; the branches below perform the side effects for the
                // chosen action.
                val isKnownGatt = gatt == connections[gatt.device.address]
                // isKnownGatt is false when a different BluetoothGatt, or none, is stored for the
                // address. CleanUpDisconnected carries that flag back, so only the stored gatt's
                // disconnect is reported to the events sink and removed from the maps.
                when (val action = resolveGattConnectionStateAction(status, newState, isKnownGatt)) {
                    is GattConnectionStateAction.CleanUpDisconnected -> {
                        // wasError and status come from the resolver and only change the log level
                        // here. The status value is still passed on as the error of the
                        // Disconnected event below.
                        if (action.wasError) {
                            InternalDittoLog.w(
                                TAG,
                                "GATT disconnected with error for ${gatt.device.address}. status = ${action.status}",
                            )
                        } else {
                            InternalDittoLog.d(
                                TAG,
                                "Disconnected from remote peripheral ${gatt.device.address}",
                            )
                        }

                        // This case typically occurs if someone calls disconnectPeripheral. Notify Core.
                        if (action.isKnownGatt) {
                            // Reported only for the stored gatt. An extra gatt for the same
                            // address closing does not announce the live peer as gone.
                            context.events.connectionStateChanged(
                                peripheralUuid = makeUuidBytesFromAddress(gatt.device.address),
                                state = ConnectState.Disconnected,
                                l2capAvailable = false,
                                mtu = 0,
                                gattStatus = action.status,
                            )

                            // Remove the connection from the connections map to avoid reentrant disconnect issues
                            // later on.
                            connections.remove(gatt.device.address)
                            // Tear down any L2CAP client channel for this peer.
                            clientL2capChannels.remove(gatt.device.address)?.let { l2capConnection ->
                                InternalDittoLog.d(
                                    TAG,
                                    "L2CAP client: disconnect cleanup for ${gatt.device.address}",
                                )
                                // The L2CAP channel is tied to this link. Closing it here means
                                // readL2capFromPeripheral and sendL2capToPeripheral return
                                // L2CAP_ERR_NO_CHANNEL for the address from now on.
                                l2capConnection.close()
                            }
                        }

                        // Dispose any per-connection state keyed by this device address: retire its
                        // GATT command queue and clear its notify-descriptor bookkeeping.
                        disposeConnectionState(gatt.device.address)

                        // Clean up any connection state
                        disconnectionAttemptStartTimes.remove(gatt)
                        // Both watchdog maps are keyed by the gatt object, so this removes only
                        // this gatt's entries. Entries of another gatt for the same address stay
                        // in place.
                        connectionAttemptStartTimes.remove(gatt)

                        // The GATT must be closed once disconnected.
                        gatt.close()
                    }

                    is GattConnectionStateAction.ProceedWithConnection -> {
                        InternalDittoLog.d(
                            TAG,
                            "Connected to remote peripheral ${gatt.device.address}, discovering services",
                        )
                        // Optional PHY negotiation (Android >= 8, opt-in flag set and a per-peer queue
                        // exists). When taken, the PHY request and the service discovery are both enqueued:
                        // the queue executes serially, so service discovery waits for the PHY negotiation.
                        // Otherwise discover services immediately.
                        val queue = if (sdkInt >= Build.VERSION_CODES.O && use2MPhy) {
                            // queueFor returns null once the platform is closed, which sends this
                            // path to the direct discoverServices call. Example: on API 26 with
                            // use2MPhy set, Prefer2MPhy runs first, and only after onPhyUpdate (or
                            // the timeout) completes it does DiscoverServices issue
                            // discoverServices().
                            queueFor(gatt.device.address)
                        } else {
                            null
                        }
                        if (queue != null) {
                            queue.enqueueCommand(Prefer2MPhy(gatt.device))
                            queue.enqueueCommand(DiscoverServices(gatt.device))
                        } else {
                            // This direct call is not a queued op, so it is not covered by the
                            // operation timeout and has no retry.
                            gatt.discoverServices()
                        }
                    }

                    is GattConnectionStateAction.AwaitDisconnect -> {
                        // Only reports Disconnecting. All state removal waits for the disconnected
                        // callback, which takes the CleanUpDisconnected branch.
                        context.events.connectionStateChanged(
                            peripheralUuid = makeUuidBytesFromAddress(gatt.device.address),
                            state = ConnectState.Disconnecting,
                            l2capAvailable = false,
                            mtu = 0,
                        )

                        InternalDittoLog.d(
                            TAG,
                            "Disconnecting from remote peripheral ${gatt.device.address}",
                        )
                    }

                    is GattConnectionStateAction.DisconnectDueToError -> {
                        // disconnectGatt retires the queue and descriptor cache at once, then
                        // posts the notification disable and disconnect(). The disconnected
                        // callback that follows does the rest of the cleanup.
                        InternalDittoLog.w(
                            TAG,
                            "GATT error for ${gatt.device.address} in state $newState. status = ${action.status}. Disconnecting.",
                        )

                        // In the case of a GATT_ERROR, disconnect GATT to try again later
                        disconnectGatt(gatt = gatt)
                    }

                    is GattConnectionStateAction.DisconnectDuplicateGatt -> {
                        InternalDittoLog.w(
                            TAG,
                            "Cleaning up a second extraneous BluetoothGatt for ${gatt.device.address}",
                        )
                        // disconnectGatt clears the command queue and cached descriptors by
                        // address, and the stored gatt for this peer shares that address.
                        disconnectGatt(gatt = gatt)
                    }

                    is GattConnectionStateAction.Ignore -> { /* No-op */ }
                }
            }
        }

        /**
         * Checks that both notify characteristics and their CCC descriptors exist and enables
         * local notifications for them. It then caches the descriptors for executeDescriptorWrite
         * and starts the subscription chain. Any missing piece disconnects the link instead.
         */
        override fun onServicesDiscovered(
            gatt: BluetoothGatt,
            status: Int,
        ) {
            context.runOnHandlerThread {
                // Complete the pending service-discovery op, if that is what is in flight.
                completePendingIfMatches(gatt.device.address, GattCompletion.SERVICES_DISCOVERED)

                // The pending op is completed before the status check, so a failed discovery still
                // releases the queue before disconnectGatt retires it.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        TAG,
                        "onServicesDiscovered: status $status encountered for ${gatt.device.address}! Disconnecting GATT.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                // Searches every discovered service in order and returns the first characteristic
                // with this UUID.
                val dataChar = findCharacteristicOnGatt(gatt, CHAR_UUID_READ)

                if (dataChar == null) {
                    InternalDittoLog.w(
                        TAG,
                        "Read characteristic was null for ${gatt.device.address}. Disconnecting GATT.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                val dataRead = dataChar.getDescriptor(CCC_DESCRIPTOR_UUID)
                if (dataRead == null) {
                    InternalDittoLog.w(
                        TAG,
                        "Failed to find/save notify descriptor for connecting device ${gatt.device.address}. Disconnecting GATT.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                // Enables delivery on this device only. The peer starts sending notifications only
                // after the CCC descriptor write that is queued below.
                gatt.setCharacteristicNotification(dataChar, true)

                val controlChar = findCharacteristicOnGatt(gatt, CHAR_UUID_CONTROL_READ)

                if (controlChar == null) {
                    InternalDittoLog.w(
                        TAG,
                        "Read control characteristic was null for ${gatt.device.address}. Disconnecting GATT.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                val controlRead = controlChar.getDescriptor(CCC_DESCRIPTOR_UUID)
                if (controlRead == null) {
                    InternalDittoLog.w(
                        TAG,
                        "Failed to find/save notify descriptor for connecting device ${gatt.device.address}. Disconnecting GATT.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                gatt.setCharacteristicNotification(controlChar, true)

                // executeDescriptorWrite looks descriptors up in this cache by address and
                // characteristic UUID. A later discovery on the same address replaces the entry.
                notifyDescriptors[gatt.device.address] = mutableMapOf(
                    CHAR_UUID_READ to dataRead,
                    CHAR_UUID_CONTROL_READ to controlRead,
                )

                // The notify descriptors are written one after another through the per-peer queue:
                // READ first, then (from onDescriptorWrite) CONTROL_READ, so that only one GATT operation
                // is in flight at a time.
                InternalDittoLog.d(TAG, "Subscribing to READ")
                // If queueFor returns null because the platform is closed, nothing is queued and
                // the handshake stops here.
                enqueueDescriptorWrite(
                    gatt = gatt,
                    characteristicUuid = CHAR_UUID_READ,
                    descriptorUuid = CCC_DESCRIPTOR_UUID,
                    payload = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                )
            }
        }

        /**
         * Handles both the ANNOUNCE write and every queued data write. A failure disconnects; a
         * success completes the matching pending CharacteristicWrite so the next queued op can
         * run.
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            context.runOnHandlerThread {
                val address = gatt.device.address
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        TAG,
                        "Characteristic write failed for ${characteristic.uuid}, status: $status. Disconnecting gatt.",
                    )
                    // The pending op is not completed on failure, because disconnectGatt clears
                    // the whole queue, pending op included.
                    disconnectGatt(gatt = gatt)
                } else {
                    completePendingIfMatches(address, GattCompletion.CHARACTERISTIC_WRITE, characteristic.uuid)
                }

                // The ANNOUNCE write finishes the handshake: report the peer as connected.
                if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == CHAR_UUID_ANNOUNCE) {
                    // Clearing the attempt time ends connect-watchdog tracking for this gatt. It
                    // also means a later connectPeripheral for the address is no longer ignored as
                    // an attempt in progress.
                    connectionAttemptStartTimes.remove(gatt)
                    val peripheral = makeUuidBytesFromAddress(gatt.device.address)
                    // True only if executeConnectL2capSocket stored a channel before queuing this
                    // ANNOUNCE. A connect that fell back to GATT leaves it false.
                    val l2capAvailable = clientL2capChannels.containsKey(gatt.device.address)
                    // clientMtu falls back to DEFAULT_MTU (20) when no onMtuChanged has been
                    // recorded for the address.
                    context.events.connectionStateChanged(
                        peripheralUuid = peripheral,
                        state = ConnectState.Connected,
                        l2capAvailable = l2capAvailable,
                        mtu = peripheralMTUs[gatt.device.address] ?: DEFAULT_MTU,
                    )
                }

                // Sent after every write callback, whatever its status and including the ANNOUNCE,
                // so the events sink always hears that this peripheral can take the next write.
                context.events.peripheralReadyToSend(makeUuidBytesFromAddress(gatt.device.address))
            }
        }

        @Suppress("CompatibilityWithAnnotationApplication")
        @Deprecated(message = "onCharacteristicRead has been deprecated + ignored completely in API level 33+")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // Pre-API-33 compat shim: forward the characteristic's value to the data-bearing overload.
            if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
                // valueOrEmpty supplies the value for the data-bearing overload. An empty value
                // fails the two-byte PSM check there, so the read falls through to the ANNOUNCE
                // write.
                onCharacteristicRead(gatt, characteristic, characteristic.valueOrEmpty(), status)
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            // Only successful reads advance the handshake. A failed read disconnects without
            // completing the pending op, because disconnectGatt clears the queue.
            context.runOnHandlerThread {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        TAG,
                        "Characteristic read failed for ${characteristic.uuid}, status: $status. Disconnecting from ${gatt.device.address}.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                // A successful read completed — advance the per-peer queue if this read is the pending op.
                completePendingIfMatches(gatt.device.address, GattCompletion.CHARACTERISTIC_READ, characteristic.uuid)

                // Attempt L2CAP setup (API level >= 29) when the PSM was read as two big-endian bytes.
                if (sdkInt >= Build.VERSION_CODES.Q &&
                    characteristic.uuid == CHAR_UUID_PSM &&
                    value.size == 2
                ) {
                    // The two bytes are read big-endian, and each is masked with 0xFF to undo sign
                    // extension. Example: bytes 0x00 and 0x81 give (0 shl 8) + 129 = 129, whereas
                    // without the mask 0x81 would count as -127.
                    val psm = (value[0].toInt() and 0xFF shl 8) + (value[1].toInt() and 0xFF)
                    // Returning here holds back the ANNOUNCE write until the L2CAP connect
                    // succeeds, fails or times out. Each of those outcomes queues the ANNOUNCE
                    // itself.
                    enqueueConnectL2capSocket(gatt, psm)
                    return@runOnHandlerThread
                }

                // Otherwise use GATT
                enqueueAnnounceWrite(gatt = gatt)
            }
        }

        @Suppress("CompatibilityWithAnnotationApplication")
        @Deprecated(message = "onCharacteristicChanged has been deprecated + ignored completely in API level 33+")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // Pre-API-33 compat shim (see onCharacteristicRead above): forward the characteristic's value
            // to the data-bearing overload.
            if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
                // The same forwarding rule as the read shim applies: below API 33 the value is
                // taken from the characteristic and handed to the three-argument overload.
                onCharacteristicChanged(gatt, characteristic, characteristic.valueOrEmpty())
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            context.runOnHandlerThread {
                // Ensure the new GATT instance is the one that's stored for the peer (to avoid reentrant
                // connection issues)
                val currentConnection = connections[gatt.device.address]
                // Compares identity. A notification from an older gatt whose address now maps to a
                // newer object is treated as extra and disconnected, even though both belong to
                // the same device.
                if (currentConnection !== gatt) {
                    InternalDittoLog.w(
                        TAG,
                        "onCharacteristicChanged received with second extraneous GATT (${gatt.device.address}). Disconnecting the new one.",
                    )
                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                // Empty notifications are dropped and never reach the events sink.
                if (value.isEmpty()) return@runOnHandlerThread

                val peerUUID = makeUuidBytesFromAddress(address = gatt.device.address)
                // The characteristic sets the data type: READ carries MeshData and CONTROL_READ
                // carries Control. Other UUIDs are only logged.
                when (characteristic.uuid) {
                    CHAR_UUID_READ -> {
                        context.events.receivedFromPeripheral(
                            peripheralUuid = peerUUID,
                            dataType = BleDataType.MeshData,
                            data = value,
                        )
                    }

                    CHAR_UUID_CONTROL_READ -> {
                        context.events.receivedFromPeripheral(
                            peripheralUuid = peerUUID,
                            dataType = BleDataType.Control,
                            data = value,
                        )
                    }

                    else -> {
                        InternalDittoLog.w(
                            TAG,
                            "Unexpectedly received characteristic changed for ${characteristic.uuid}",
                        )
                    }
                }
            }
        }

        /**
         * The descriptor-write callback drives the rest of the handshake. Each success completes
         * the matching pending DescriptorWrite and queues the next step. A failure disconnects and
         * leaves the clearing of the queue to disconnectGatt.
         */
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            context.runOnHandlerThread {
                val address = gatt.device.address
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        TAG,
                        "onDescriptorWrite failed. status $status, char_uuid ${descriptor.characteristic.uuid}. Disconnecting from $address.",
                    )

                    disconnectGatt(gatt = gatt)
                    return@runOnHandlerThread
                }

                // Advance the per-peer queue if this descriptor write is the pending op.
                completePendingIfMatches(
                    address,
                    GattCompletion.DESCRIPTOR_WRITE,
                    descriptor.characteristic.uuid,
                    descriptor.uuid,
                )

                // The descriptor.characteristic contains the characteristic UUID. If we're subscribed to
                // READ, enable notifications for CONTROL_READ next; otherwise there aren't any more, so
                // continue with the PSM read or the ANNOUNCE.
                if (descriptor.characteristic.uuid == CHAR_UUID_READ) {
                    InternalDittoLog.d(TAG, "Subscribing to CONTROL_READ")
                    enqueueDescriptorWrite(
                        gatt = gatt,
                        characteristicUuid = CHAR_UUID_CONTROL_READ,
                        descriptorUuid = CCC_DESCRIPTOR_UUID,
                        payload = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                    )
                } else if (descriptor.characteristic.uuid == CHAR_UUID_CONTROL_READ) {
                    // When the SDK supports L2CAP and the peer exposes the PSM characteristic, read the PSM
                    // to open an L2CAP connection; otherwise announce over GATT.
                    val psmChar = findCharacteristicOnGatt(gatt, CHAR_UUID_PSM)
                    // L2CAP needs both a discovered PSM characteristic and API 29 (Q). Without
                    // either, the ANNOUNCE goes out over GATT straight away.
                    if (psmChar != null && sdkInt >= Build.VERSION_CODES.Q) {
                        enqueueCharacteristicRead(gatt, CHAR_UUID_PSM)
                    } else {
                        enqueueAnnounceWrite(gatt = gatt)
                    }
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        }

        /**
         * Only a queued Prefer2MPhy makes a match possible. PHY updates that arrive without one
         * are logged and change nothing.
         */
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            // Complete the pending PHY negotiation op (after the status logging) so the next queued op
            // (service discovery) runs.
            context.runOnHandlerThread {
                val address = gatt.device.address
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (status == 6 /* GATT_REQUEST_NOT_SUPPORTED */) {
                        InternalDittoLog.w(TAG, "Could not set preferred data rate with remote device ${address}: GATT_REQUEST_NOT_SUPPORTED")
                    } else {
                        InternalDittoLog.w(TAG, "onPhyUpdate() failed for ${address}. Status: $status")
                    }
                } else {
                    InternalDittoLog.d(TAG, "onPhyUpdate for ${address}: txPhy $txPhy rxPhy $rxPhy")
                }
                // Runs whatever the status, so a refused 2M request still lets the queued
                // DiscoverServices go ahead.
                completePendingIfMatches(address, GattCompletion.PHY_UPDATE)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            context.runOnHandlerThread {
                // ATT reserves 3 bytes for header info.
                val realMTU = mtu - 3
                // Example: a negotiated mtu of 247 gives realMTU 244. The value is stored and
                // reported even when status is not GATT_SUCCESS.
                if (status != BluetoothGatt.GATT_SUCCESS) InternalDittoLog.w(
                    TAG,
                    "onMtuChanged() failed for ${gatt.device.address}, status $status",
                )
                InternalDittoLog.d(TAG, "MTU changed to $realMTU")
                // Read later when the ANNOUNCE write reports Connected, and used as clientMtu
                // there.
                peripheralMTUs[gatt.device.address] = realMTU
                context.events.peripheralMtuUpdated(makeUuidBytesFromAddress(gatt.device.address), realMTU)
            }
        }

        /**
         * Only logged. Unlike most callbacks here, it is not posted to the handler and changes no
         * state.
         */
        override fun onServiceChanged(gatt: BluetoothGatt) {
            InternalDittoLog.d(TAG, "onServiceChanged for ${gatt.device.address}")
        }
    }

    // Per-peer GATT command-queue enqueue helpers. Each enqueues the relevant GATT op into the per-peer
    // queue (unless the platform is closed) and the queue executes it.

    /** Enqueue a DESCRIPTOR write (CCC enable); it completes when onDescriptorWrite fires. */
    private fun enqueueDescriptorWrite(
        gatt: BluetoothGatt,
        characteristicUuid: UUID,
        descriptorUuid: UUID,
        payload: ByteArray,
    ) {
        // The characteristic and descriptor UUIDs become the keys that completePendingIfMatches
        // compares against what onDescriptorWrite reports, so only the matching callback completes
        // this op.
        queueFor(gatt.device.address)?.enqueueCommand(
            DescriptorWrite(
                device = gatt.device,
                characteristicUuid = characteristicUuid,
                descriptorUuid = descriptorUuid,
                payload = payload,
            ),
        )
    }

    /** Enqueue a CHARACTERISTIC read (PSM read). */
    private fun enqueueCharacteristicRead(gatt: BluetoothGatt, characteristicUuid: UUID) {
        // Completed by the successful onCharacteristicRead for the same UUID. A failed read
        // disconnects and clears the queue instead.
        queueFor(gatt.device.address)?.enqueueCommand(
            CharacteristicRead(
                device = gatt.device,
                characteristicUuid = characteristicUuid,
            ),
        )
    }

    /** Enqueue an L2CAP connect (CoC client). */
    private fun enqueueConnectL2capSocket(gatt: BluetoothGatt, psm: Int) {
        // The psm travels with the op so executeConnectL2capSocket can open the channel when the
        // op becomes pending.
        queueFor(gatt.device.address)?.enqueueCommand(
            ConnectL2CapSocket(
                device = gatt.device,
                psm = psm,
            ),
        )
    }

    /** Enqueue the ANNOUNCE write; disconnects if the peer has no ANNOUNCE characteristic. */
    private fun enqueueAnnounceWrite(gatt: BluetoothGatt) {
        // Checked before queuing, so a peer without ANNOUNCE is disconnected now instead of when
        // executeCharacteristicWrite runs.
        val announceChar = findCharacteristicOnGatt(gatt, CHAR_UUID_ANNOUNCE)
        if (announceChar == null) {
            InternalDittoLog.w(TAG, "Unable to find ANNOUNCE characteristic on peripheral")
            disconnectGatt(gatt)
            return
        }

        // scanningAnnounce() is called now, at enqueue time, so the payload is whatever string it
        // returns when the handshake reaches this step, encoded as UTF-8.
        InternalDittoLog.d(TAG, "Writing announce string")
        // The ANNOUNCE characteristic uses WRITE_TYPE_DEFAULT (write-with-response).
        queueFor(gatt.device.address)?.enqueueCommand(
            CharacteristicWrite(
                device = gatt.device,
                characteristicUuid = CHAR_UUID_ANNOUNCE,
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                payload = scanningAnnounce().toByteArray(Charsets.UTF_8),
            ),
        )
    }

    // ---------------- queued operation handlers ----------------
    // Each returns true when the operation was issued (or otherwise handled) and false when nothing was
    // issued, in which case [gattCommandCallback] completes the pending op so the queue advances.

    /** Write a queued characteristic (with retries, disconnecting on failure). */
    private fun executeCharacteristicWrite(op: CharacteristicWrite): Boolean {
        // A write op queued before teardown may run after the gatt left connections. It is then
        // dropped and completed by onNewOperation.
        val gatt = connections[op.device.address]
        if (gatt == null) {
            InternalDittoLog.w(TAG, "Dropping queued write; no GATT for ${op.device.address}")
            return false
        }
        // An empty service list means discovery has not yet produced anything for this gatt, so
        // there is no characteristic to write.
        if (gatt.services.isEmpty()) {
            InternalDittoLog.w(TAG, "Dropping queued write; services not discovered for ${op.device.address}")
            return false
        }
        val char = findCharacteristicOnGatt(gatt, op.characteristicUuid)
        if (char == null) {
            InternalDittoLog.w(
                TAG,
                "Queued write target characteristic ${op.characteristicUuid} absent on ${op.device.address}; disconnecting",
            )
            // The disconnect clears this peer's queue, including the pending op.
            disconnectGatt(gatt)
            return true
        }
        // The op stays pending after the write is issued, and onCharacteristicWrite completes it
        // when the UUID matches. While busy retries are being scheduled it is still pending, so
        // later ops for the peer wait behind it.
        writeCharacteristicWithRetry(
            gatt = gatt,
            meshDataChar = char,
            data = op.payload,
            writeType = op.writeType,
        )
        return true
    }

    /** Write a queued descriptor using the cached notify descriptor. */
    private fun executeDescriptorWrite(op: DescriptorWrite): Boolean {
        // Only the two notify descriptors cached in onServicesDiscovered can be written this way.
        // Any other characteristic UUID returns null and the op is dropped.
        val descriptor = notifyDescriptors[op.device.address]?.get(op.characteristicUuid)
        val connection = connections[op.device.address]
        if (descriptor == null || connection == null) {
            InternalDittoLog.w(TAG, "Dropping descriptor write; no cached descriptor/GATT for ${op.device.address}")
            return false
        }
        try {
            connection.writeDescriptorCompat(descriptor = descriptor, payload = op.payload)
        } catch (e: RuntimeException) {
            if (e.isDeadSystemException()) {
                InternalDittoLog.w(TAG, "DeadSystemException in writeDescriptor: $e")
                // True is still returned after the reset request, so the op stays pending until a
                // matching callback or the operation timeout completes it.
                context.requestReset()
            } else {
                // Any other runtime exception propagates out of onNewOperation to the queue that
                // called it.
                throw e
            }
        }
        return true
    }

    /** Read a queued characteristic. */
    private fun executeCharacteristicRead(op: CharacteristicRead): Boolean {
        val gatt = connections[op.device.address]
        val char = gatt?.let { findCharacteristicOnGatt(gatt = it, uuid = op.characteristicUuid) }
        if (gatt == null || char == null) {
            InternalDittoLog.w(TAG, "Dropping read; no GATT/characteristic for ${op.device.address}")
            return false
        }
        try {
            // The same handling applies here: a dead system requests a reset and leaves the op
            // pending until a callback or the timeout; other exceptions are rethrown.
            @Suppress("DEPRECATION")
            gatt.readCharacteristic(char)
        } catch (e: RuntimeException) {
            if (e.isDeadSystemException()) {
                InternalDittoLog.w(TAG, "DeadSystemException in readCharacteristic: $e")
                context.requestReset()
            } else {
                throw e
            }
        }
        return true
    }

    // Run a queued ConnectL2CapSocket. The blocking connect() runs on a detached thread; its outcome is
    // handed back to the handler thread, where it only takes effect if this op is still the queue's
    // pending op (a timed-out, late socket is closed instead).
    private fun executeConnectL2capSocket(op: ConnectL2CapSocket): Boolean {
        val address = op.device.address
        val connection = connections[address]
        // When the GATT is missing or the API level is too low, this handler completes the op
        // itself before queuing the ANNOUNCE, so the ANNOUNCE lines up behind it. It returns true
        // so onNewOperation does not complete it a second time.
        if (connection == null || sdkInt < Build.VERSION_CODES.Q) {
            // No GATT or no L2CAP support: advance the queue and continue with the GATT announce.
            commandQueues[address]?.completePendingCommand()
            connection?.let { enqueueAnnounceWrite(it) }
            return true
        }

        // The API 29 check above is what allows createInsecureL2capChannel. The socket is only
        // created here; connect() happens on the worker thread.
        val socket = op.device.createInsecureL2capChannel(op.psm)
        InternalDittoLog.d(TAG, "L2CAP client: created socket for $address psm ${op.psm}")
        // The worker thread touches only the socket and locals. Every map and queue change is
        // posted back to the handler thread.
        Thread({
            val success = try {
                // Blocking; we're already on a detached thread.
                socket.connect()
                InternalDittoLog.i(TAG, "L2CAP: connected to remote for address $address")
                true
            } catch (e: Exception) {
                // On failure the socket is closed at once, so the late-result branch below has to
                // close only sockets that connected.
                runCatching { socket.close() }
                InternalDittoLog.i(TAG, "L2CAP: exception connecting to $address remote psm $e")
                false
            }
            context.runOnHandlerThread {
                val queue = commandQueues[address]
                // An identity check on the pending op. If the timeout already fired,
                // onOperationTimeout has completed the op and queued the GATT ANNOUNCE, so this
                // late result must add neither a channel nor a second ANNOUNCE.
                if (queue != null && queue.pending === op) {
                    if (success) {
                        val l2capConnection = L2capConnection(
                            uuidBytes = makeUuidBytesFromAddress(address),
                            socket = socket,
                            isServer = false,
                            platform = platformRef,
                        )
                        // put returns any channel already stored for the address. That older
                        // channel is closed, leaving exactly one client channel per peer.
                        clientL2capChannels.put(address, l2capConnection)?.let { old ->
                            InternalDittoLog.d(TAG, "L2CAP client: evicted previous connection for $address")
                            old.close()
                        }
                    }
                    queue.completePendingCommand()
                    // The ANNOUNCE is queued whether or not the socket connected. The
                    // l2capAvailable flag in the Connected report tells which transport can be
                    // used.
                    connections[address]?.let { enqueueAnnounceWrite(it) }
                    return@runOnHandlerThread
                }
                // The op already timed out or its queue was retired; drop the late socket.
                InternalDittoLog.i(
                    TAG,
                    "L2CAP: socket connect for $address is no longer the in-flight op; discarding",
                )
                if (success) {
                    runCatching { socket.close() }
                }
            }
        }, "ditto-ble-l2cap-client").start()
        // Returning true keeps the op pending while the worker thread connects. It is released by
        // the handler-side result or by the operation timeout.
        return true
    }

    // Run a queued Prefer2MPhy (Android 8.0+). Pending when the PHY request was issued; it completes on
    // onPhyUpdate. A DeadSystemException from the binder call requests a reset.
    private fun executePrefer2MPhy(op: Prefer2MPhy): Boolean {
        // Returning false here lets the queue move straight on to the DiscoverServices queued
        // after this op.
        val connection = connections[op.device.address]
        if (connection == null || sdkInt < Build.VERSION_CODES.O) {
            InternalDittoLog.w(
                TAG,
                "Dropping PHY preference request for ${op.device.address}; no GATT or unsupported API level",
            )
            return false
        }
        try {
            // The 2M mask is requested for both transmit and receive. PHY_OPTION_NO_PREFERRED sets
            // no coding preference, which matters only for the coded PHY.
            connection.setPreferredPhy(
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_LE_2M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED,
            )
        } catch (e: RuntimeException) {
            if (e.isDeadSystemException()) {
                InternalDittoLog.w(TAG, "DeadSystemException in setPreferredPhy: $e")
                context.requestReset()
            } else {
                throw e
            }
        }
        // When setPreferredPhy was issued, the op waits for onPhyUpdate. If that never comes, the
        // timeout only logs and the queue moves on to service discovery.
        return true
    }

    // Run a queued DiscoverServices. Pending when issued; it completes on onServicesDiscovered. A refused
    // discoverServices() disconnects the peer; a DeadSystemException requests a reset.
    private fun executeDiscoverServices(op: DiscoverServices): Boolean {
        val connection = connections[op.device.address]
        if (connection == null) {
            InternalDittoLog.w(TAG, "Dropping service discovery; no GATT for ${op.device.address}")
            return false
        }
        var issued: Boolean
        try {
            // A false result means the stack did not start discovery, so no onServicesDiscovered
            // can arrive to move the handshake on.
            issued = connection.discoverServices()
        } catch (e: RuntimeException) {
            if (e.isDeadSystemException()) {
                InternalDittoLog.w(TAG, "DeadSystemException in discoverServices: $e")
                context.requestReset()
                return true // not issued, but the connection is resetting
            }
            throw e
        }
        if (!issued) {
            InternalDittoLog.w(TAG, "discoverServices() refused for ${op.device.address}; disconnecting")
            disconnectGatt(connection)
        }
        // Returns true even after a refusal, because disconnectGatt has already retired the queue,
        // pending op included.
        return true
    }

    /** Returns the peer's command queue, creating it if absent, or null once the platform is closed. */
    private fun queueFor(address: String): CommandQueue<BleClientOperation>? {
        // Checked on every call. After close no new queue is created, and every enqueue helper
        // becomes a no-op through its safe call.
        if (context.isClosed) {
            return null
        }
        // computeIfAbsent creates the queue atomically, so callers on different threads for one
        // address share a single queue. Every queue uses the shared handler, gattCommandCallback
        // and the same timeout.
        return commandQueues.computeIfAbsent(address) {
            CommandQueue(context.handler, gattCommandCallback, OPERATION_TIMEOUT_MS)
        }
    }

    /** Retire per-connection state: clear and drop the GATT command queue, the cached notify
     * descriptors and the recorded MTU. */
    private fun disposeConnectionState(address: String) {
        // clear() drops the queued and pending ops before the queue is discarded. The next
        // queueFor for the address starts a fresh, empty queue.
        commandQueues.remove(address)?.clear()
        notifyDescriptors.remove(address)
        peripheralMTUs.remove(address)
    }

    /** On a terminal GATT callback, complete the peer queue's pending command only if it matches this
     * completion (family and, where given, characteristic / descriptor UUID). */
    private fun completePendingIfMatches(
        address: String,
        family: GattCompletion,
        characteristicUuid: UUID? = null,
        descriptorUuid: UUID? = null,
    ) {
        // No queue means there is nothing to move on, for example after disconnectGatt retired it.
        val queue = commandQueues[address] ?: return
        // Matching stops a late or unrelated callback from completing a different op, such as a
        // write callback arriving while a descriptor write is the one pending.
        if (bleOperationMatchesCompletion(queue.pending, family, characteristicUuid, descriptorUuid)) {
            queue.completePendingCommand()
        }
    }

    private fun findCharacteristicOnGatt(
        gatt: BluetoothGatt,
        uuid: UUID,
    ): BluetoothGattCharacteristic? {
        // Returns the first match in service order. It returns null when services are not yet
        // discovered or when none has the UUID.
        val services = gatt.services
        return services.asSequence()
            .mapNotNull { it.characteristics.firstOrNull { it.uuid == uuid } }
            .firstOrNull()
    }

    /**
     * Writes the characteristic on the handler thread. A busy result is retried up to [MAX_WRITE_RETRIES]
     * times with a growing delay; any other failure disconnects the GATT.
     */
    private fun writeCharacteristicWithRetry(
        gatt: BluetoothGatt,
        meshDataChar: BluetoothGattCharacteristic,
        data: ByteArray,
        writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
        attemptCount: Int = 0,
    ) {
        // Each attempt, retries included, runs on the handler thread. That keeps it in order with
        // the callbacks that complete or retire the pending write.
        context.runOnHandlerThread {
            try {
                val result = gatt.writeCharacteristicCompat(
                    characteristic = meshDataChar,
                    payload = data,
                    writeType = writeType,
                )

                when (result) {
                    // Success does nothing further here; onCharacteristicWrite completes the
                    // pending op.
                    BluetoothGatt.GATT_SUCCESS -> {
                        Unit
                    }

                    // Write request busy, or the compat busy value.
                    BLE_STATUS_WRITE_BUSY, Int.MAX_VALUE -> {
                        // The delay grows linearly. Attempt 0 busy waits 5 ms, attempt 1 waits 10
                        // ms, and so on up to attempt 9, which waits 50 ms. At attempt 10 a busy
                        // result disconnects, after 275 ms of waiting in total.
                        if (attemptCount < MAX_WRITE_RETRIES) {
                            context.handler.postDelayed(
                                {
                                    writeCharacteristicWithRetry(
                                        gatt = gatt,
                                        meshDataChar = meshDataChar,
                                        data = data,
                                        writeType = writeType,
                                        attemptCount = attemptCount + 1,
                                    )
                                },
                                INITIAL_WRITE_RETRY_DELAY_MS * (attemptCount + 1),
                            )
                        } else {
                            InternalDittoLog.w(TAG, "Write busy after 10 attempts, disconnecting")
                            disconnectGatt(gatt = gatt)
                            return@runOnHandlerThread
                        }
                    }

                    else -> {
                        InternalDittoLog.w(
                            TAG,
                            "writeToPeripheral failed, disconnecting: $result",
                        )
                        disconnectGatt(gatt = gatt)
                        return@runOnHandlerThread
                    }
                }
            } catch (e: RuntimeException) {
                // Every exception path ends in disconnectGatt. The dead-system case also requests
                // a reset first.
                if (e.isDeadSystemException()) {
                    InternalDittoLog.w(TAG, "DeadSystemException in writeToPeripheral: $e")
                    context.requestReset()
                } else {
                    InternalDittoLog.w(TAG, "System-generated exception for writeToPeripheral: $e")
                }
                disconnectGatt(gatt = gatt)
                return@runOnHandlerThread
            } catch (e: Exception) {
                InternalDittoLog.w(TAG, "System-generated exception for writeToPeripheral: $e")
                disconnectGatt(gatt = gatt)
                return@runOnHandlerThread
            }
        }
    }

    /** Close every client connection and its L2CAP sockets and retire every command queue. */
    fun closeAllConnections() {
        // Unlike disconnectGatt, the gatts are closed without disconnect(), no
        // connectionStateChanged is sent from here, and no disconnect watchdog entry is recorded.
        clientL2capChannels.values.forEach { it.close() }
        clientL2capChannels.clear()

        connectionAttemptStartTimes.clear()
        disconnectionAttemptStartTimes.clear()

        connections.values.forEach { bluetoothGatt -> bluetoothGatt.close() }
        connections.clear()

        // The keys are copied before the loop because disposeConnectionState removes entries from
        // the same map.
        for (address in commandQueues.keys.toList()) {
            disposeConnectionState(address)
        }
    }

    // Connect/disconnect watchdog: cleans up connection attempts that took too long and requests a reset
    // when a disconnect never completes.
    fun runWatchdogTick(now: Long) {
        // now must come from SystemClock.elapsedRealtime(), the clock the stored start times use.
        // ConcurrentHashMap iteration tolerates the removals that cleanUpStillConnectingGatt makes
        // inside this loop.
        for ((connection, date) in connectionAttemptStartTimes) {
            // WATCHDOG_CONNECT_TIMEOUT_MS is the connect limit, handed to classifyConnectAttempt
            // with the stored start time. An attempt that times out is closed without any
            // Disconnected event.
            when (classifyConnectAttempt(now, date, WATCHDOG_CONNECT_TIMEOUT_MS)) {
                is WatchdogVerdict.ConnectTimedOut -> {
                    InternalDittoLog.w(
                        TAG,
                        "BLE connect watchdog fired for gatt ${connection.device.address}",
                    )
                    // Clean up GATT device state. Clear GATT object connection state
                    cleanUpStillConnectingGatt(gatt = connection, address = connection.device.address)
                }

                else -> { /* no-op */ }
            }
        }

        for ((connection, date) in disconnectionAttemptStartTimes) {
            InternalDittoLog.d(
                TAG,
                "Checking a disconnect watchdog - now $now date $date",
            )
            // WATCHDOG_DISCONNECT_TIMEOUT_MS is the disconnect limit. A disconnect that passes it
            // means the disconnected callback never arrived, so the cleanup of CleanUpDisconnected
            // never ran.
            when (classifyDisconnectAttempt(now, date, WATCHDOG_DISCONNECT_TIMEOUT_MS)) {
                is WatchdogVerdict.DisconnectTimedOut -> {
                    InternalDittoLog.w(
                        TAG,
                        "BLE disconnect watchdog fired for gatt ${connection.device.address}",
                    )

                    // Trigger a reset of the Bluetooth subsystem as a last ditch effort
                    disconnectionAttemptStartTimes.remove(connection)

                    // Only logs on API 33 and above. The reset below is requested on every API
                    // level.
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        InternalDittoLog.w(
                            TAG,
                            "Android SDK ${Build.VERSION.SDK_INT} detected, which has been known to have watchdog restart loops.",
                        )
                    }
                    context.requestReset()

                    // Stops after the first stuck disconnect, so each tick requests at most one
                    // reset. The other entries are checked on later ticks.
                    break
                }

                else -> { /* no-op */ }
            }
        }
    }

    /**
     * Peer identifiers sent to the events sink are the address converted to bytes.
     */
    private fun makeUuidBytesFromAddress(address: String): ByteArray {
        return address.toAddressBytes()
    }

    /**
     * Turns identifier bytes back into the address string that keys every per-peer map here.
     */
    private fun makeAddressFromUuidBytes(uuid: ByteArray): String {
        return uuid.toAddressString()
    }

    /** Connects to the peripheral with the given identifier (its address bytes). */
    internal fun connectPeripheral(peripheralUuid: ByteArray) {
        // Posts the work and returns at once. The outcome is reported later as Connecting through
        // the events sink, or not at all when a check fails.
        context.runOnHandlerThread {
            // Created on the handler thread, so every gatt opened here shares this one callback.
            if (gattCallback == null) gattCallback = GattCallback()

            InternalDittoLog.d(TAG, "Asked to connect to peripheral")
            val adapter = context.adapter
            if (adapter == null) {
                InternalDittoLog.w(
                    TAG,
                    "Ignoring request to connect to BLE Peripheral because adapter doesn't exist",
                )
                return@runOnHandlerThread
            }

            if (adapter.state != BluetoothAdapter.STATE_ON) {
                InternalDittoLog.d(
                    TAG,
                    "Ignoring request to connect to BLE Peripheral because adapter state is not STATE_ON",
                )
                return@runOnHandlerThread
            }

            val address = makeAddressFromUuidBytes(uuid = peripheralUuid)
            // An existing gatt with no recorded attempt time does not block the request. A new
            // gatt is opened and replaces it in connections, after which the old one's callbacks
            // take the unknown or duplicate branches.
            val existingBluetoothGatt = this@GattClientManager.connections[address]

            // If there's an existing connection attempt ongoing to the peer, then let the
            // connect() call on the bluetoothGatt resolve itself first
            if (existingBluetoothGatt != null &&
                connectionAttemptStartTimes[existingBluetoothGatt] != null
            ) {
                InternalDittoLog.w(
                    TAG,
                    "Ignoring connection request to existing attempt",
                )
                return@runOnHandlerThread
            }

            val device = peripheralLookup(address)
            val callback = this.gattCallback
            if (device == null || callback == null) return@runOnHandlerThread

            InternalDittoLog.d(TAG, "connectGatt")
            // autoConnect false asks for a direct connection. On API 26 and above the call also
            // sets LE 1M as the starting PHY and delivers callbacks on context.handler.
            val gatt = if (sdkInt >= Build.VERSION_CODES.O) {
                device.connectGatt(
                    context.androidContext,
                    false,
                    callback,
                    BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK,
                    context.handler,
                )
            } else {
                device.connectGatt(context.androidContext, false, callback, BluetoothDevice.TRANSPORT_LE)
            }
            if (gatt == null) {
                InternalDittoLog.e(TAG, "connectGatt - got null GATT")
                return@runOnHandlerThread
            }
            // Keyed by device.address, the same address connectPeripheral looked up above, so this
            // replaces any earlier gatt stored for the peer.
            this@GattClientManager.connections[device.address] = gatt
            // This start time feeds the connect watchdog. It also blocks repeat connect requests
            // until the ANNOUNCE write or a teardown removes it.
            this@GattClientManager.connectionAttemptStartTimes[gatt] = SystemClock.elapsedRealtime()

            context.events.connectionStateChanged(
                peripheralUuid = makeUuidBytesFromAddress(address = gatt.device.address),
                state = ConnectState.Connecting,
                l2capAvailable = false,
                mtu = 0,
            )
        }
    }

    /**
     * Unknown addresses are ignored. The choice of teardown depends on whether the handshake has
     * finished.
     */
    internal fun disconnectPeripheral(peripheralUuid: ByteArray) {
        context.runOnHandlerThread {
            val address = makeAddressFromUuidBytes(uuid = peripheralUuid)
            InternalDittoLog.d(TAG, "Asked to disconnect peripheral uuid $address.")

            val gatt = this@GattClientManager.connections[address] ?: return@runOnHandlerThread
            val hasConnectionAttempt = connectionAttemptStartTimes.containsKey(gatt)

            // The attempt time stays until the ANNOUNCE write completes, so any link still in its
            // handshake is closed at once with no Disconnected report. A finished link goes
            // through disconnectGatt and reports from the disconnected callback.
            when (resolveGattDisconnectAction(hasConnectionAttempt)) {
                is GattDisconnectAction.CleanUpStillConnecting -> {
                    // This was never connected, so simply clean up the state and don't
                    // try to GATT communicate on it
                    InternalDittoLog.d(TAG, "Cleaning up still-connecting GATT for $address.")
                    cleanUpStillConnectingGatt(gatt, address)
                }
                is GattDisconnectAction.GracefulDisconnect -> disconnectGatt(gatt)
            }
        }
    }

    /**
     * Enqueues a write-without-response of [data] to the peripheral's write characteristic (the control
     * write characteristic for [BleDataType.Control]) on the per-peer command queue.
     *
     * Returns a [SendResult] with `wait_for_ready` and `accepted` set when the write was enqueued, and both
     * cleared when the GATT or its characteristic is unknown or the platform is closing.
     */
    internal fun writeToPeripheral(sendType: BleDataType, peripheralUuid: ByteArray, data: ByteArray): CValue<SendResult> {
        // Unlike connect and disconnect, this is not posted to the handler. It reads the
        // concurrent maps directly on the caller's thread and hands the write to the per-address
        // queue.
        val address = makeAddressFromUuidBytes(uuid = peripheralUuid)
        val gatt = this.connections[address]
        if (gatt == null) {
            InternalDittoLog.w(TAG, "Asked to write to unknown Gatt: ${peripheralUuid.toAddressString()}")
            return cValue<SendResult> {
                wait_for_ready = false
                accepted = false
            }
        }

        // The target characteristic is chosen by the given sendType, not by the data.
        val targetCharUuid = if (sendType == BleDataType.Control) {
            CHAR_UUID_CONTROL_WRITE
        } else {
            CHAR_UUID_WRITE
        }
        // Checked at enqueue time; executeCharacteristicWrite looks the characteristic up again
        // when the op runs.
        val meshDataChar = findCharacteristicOnGatt(gatt, targetCharUuid)
        if (meshDataChar == null) {
            InternalDittoLog.w(TAG, "Asked to write to a Gatt that didn't have the Write char")
            return cValue<SendResult> {
                wait_for_ready = false
                accepted = false
            }
        }

        // `queueFor` returns null once the platform is closed; drop the write in that case.
        val queue = queueFor(address)
        if (queue == null) {
            InternalDittoLog.w(TAG, "Dropping write to $address; platform is closing")
            return cValue<SendResult> {
                wait_for_ready = false
                accepted = false
            }
        }
        queue.enqueueCommand(
            CharacteristicWrite(
                device = gatt.device,
                characteristicUuid = targetCharUuid,
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                payload = data,
            ),
        )
        // accepted only means the write was queued. Its outcome arrives later through
        // onCharacteristicWrite and peripheralReadyToSend, or through a disconnect.
        return cValue<SendResult> {
            wait_for_ready = true
            accepted = true
        }
    }

    /**
     * Reads pending L2CAP data from the peripheral into [data]. Returns the number of bytes read,
     * [L2CAP_ERR_NO_DATA] when nothing is available, or [L2CAP_ERR_NO_CHANNEL] without a channel.
     */
    internal fun readL2capFromPeripheral(
        peripheralUuid: ByteArray,
        data: CValue<DynamicArray<UByteVarOf<UByte>>>,
    ): Int {
        // The client channel is looked up by the address rebuilt from the identifier bytes, the
        // same key executeConnectL2capSocket stored it under.
        val maybeConn = this.clientL2capChannels[makeAddressFromUuidBytes(uuid = peripheralUuid)]
        if (maybeConn != null) {
            data.useContents {
                // size is the capacity of the caller's buffer and is passed as the read limit. The
                // return inside useContents leaves readL2capFromPeripheral itself, which the
                // language allows only because the lambda is inlined.
                val buf = maybeConn.read(maxBytes = size)
                return if (buf != null) {
                    // The received bytes are copied into the caller's array, and their count is
                    // the return value.
                    buf.writeBytes(array, buf.size)
                    buf.size
                } else {
                    L2CAP_ERR_NO_DATA
                }
            }
        }
        return L2CAP_ERR_NO_CHANNEL
    }

    /**
     * Sends [data] to the peripheral over L2CAP. Returns the number of bytes sent, [L2CAP_ERR_PENDING]
     * when the send failed, or [L2CAP_ERR_NO_CHANNEL] without a channel.
     */
    internal fun sendL2capToPeripheral(peripheralUuid: ByteArray, data: ByteArray): Int {
        val maybeConn = this.clientL2capChannels.get(makeAddressFromUuidBytes(uuid = peripheralUuid))
        if (maybeConn != null) {
            // A false from send becomes L2CAP_ERR_PENDING (0), which reads as zero bytes sent. A
            // successful send of an empty array also returns 0.
            val noError = maybeConn.send(data)
            return if (noError) {
                data.size
            } else {
                L2CAP_ERR_PENDING
            }
        }
        return L2CAP_ERR_NO_CHANNEL
    }

    /**
     * Peer state is cleared at once on the calling thread, while disabling notifications and
     * disconnect() are posted to the handler. The gatt stays in connections until the disconnected
     * callback removes it.
     */
    private fun disconnectGatt(gatt: BluetoothGatt) {
        InternalDittoLog.d(TAG, "Disconnecting from ${gatt.device.address}.")
        disposeConnectionState(gatt.device.address)
        // The disconnect start is recorded only after disconnect() is issued, so the 5000 ms
        // disconnect watchdog measures from that call.
        context.runOnHandlerThread {
            // Always disable notifications before disconnecting
            val read = findCharacteristicOnGatt(gatt, CHAR_UUID_READ)
            if (read != null) gatt.setCharacteristicNotification(read, false)

            val controlRead = findCharacteristicOnGatt(gatt, CHAR_UUID_CONTROL_READ)
            if (controlRead != null) gatt.setCharacteristicNotification(controlRead, false)

            gatt.disconnect()

            // Mark the GATT as disconnecting. If it doesn't hit a completion callback from
            // GATT, then runWatchdogTick will request a reset.
            this.disconnectionAttemptStartTimes[gatt] = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Immediate teardown for a gatt that never finished its handshake. It sends no Disconnected
     * event and records no disconnect watchdog entry, and close() follows disconnect() at once, so
     * no callback is waited for.
     */
    private fun cleanUpStillConnectingGatt(gatt: BluetoothGatt, address: String) {
        // Remove the connection start date
        connectionAttemptStartTimes.remove(gatt)

        // Remove any references in this class
        connections.remove(address)
        // Any channel a half-finished handshake opened is closed here with the rest of the peer's
        // state.
        clientL2capChannels.remove(address)?.close()

        // Dispose any per-connection state keyed by this device address (retires the GATT command queue
        // and the notify-descriptor bookkeeping).
        disposeConnectionState(address)

        // Disconnect + close to simply clean up.
        gatt.disconnect()
        @Suppress("MissingPermission")
        gatt.close()
    }

    private companion object {
        private const val TAG = "GattClientManager"
        private const val WARM_GATT_CACHE_MAX_ENTRIES = 4
        /**
         * The base of the linear backoff in writeCharacteristicWithRetry: retry n waits n times 5
         * ms.
         */
        private const val INITIAL_WRITE_RETRY_DELAY_MS = 5L
        /**
         * The number of busy retries after the first attempt before the link is dropped.
         */
        private const val MAX_WRITE_RETRIES = 10
        /**
         * The per-op timeout given to every CommandQueue created in queueFor.
         */
        private const val OPERATION_TIMEOUT_MS = 10000L
        /**
         * Reported as clientMtu when no onMtuChanged was recorded. It equals the default 23-byte
         * ATT MTU minus the 3-byte header.
         */
        private const val DEFAULT_MTU = 20
        private const val L2CAP_SUPPORT_VERSION = 29
        private const val BLE_ADVANCED_SUPPORT_VERSION = 26
        private const val MEMORY_SAFETY_DEPRECATION_VERSION = 33
        /**
         * Return codes of the L2CAP read and send calls. The negative values can never be mistaken
         * for a byte count from a read.
         */
        private const val L2CAP_ERR_NO_DATA = -2
        private const val L2CAP_ERR_NO_CHANNEL = -1
        private const val L2CAP_ERR_PENDING = 0
    }
}
