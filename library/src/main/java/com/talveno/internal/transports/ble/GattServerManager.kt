/*
 * Runs the peripheral side of a BLE transport. It opens a GATT server with one primary service
 * holding notify, write-without-response and announce characteristics, and on Android Q and later
 * it also holds a PSM characteristic backed by an L2CAP listener thread. Most platform callbacks
 * are posted to the context's handler thread, where they update per-central maps keyed by device
 * address and report data, subscriptions, MTU changes and completed connections through
 * context.events. Callers send with notifyToCentral and the L2CAP read/send functions, which find
 * the central by turning its uuid bytes back into an address. openServer must run before any
 * traffic flows, and close tears down the server, the channels and the listener, then bumps a
 * generation counter so a listener that is still starting throws its socket away.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattService.SERVICE_TYPE_PRIMARY
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.SendResult
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.transports.DittoSyncPermissions
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.cValue
import com.talveno.kotlinx.cinterop.useContents
import com.talveno.kotlinx.cinterop.writeBytes
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.UByte

/**
 * onServerReady is called from onServiceAdded once the service is registered. platformRef is
 * handed to every accepted L2capConnection. advertisingState supplies the state reported when BLE
 * is not allowed.
 */
@SuppressLint("MissingPermission") // we check these permissions dynamically, but the linter can't see that
internal class GattServerManager(
    private val context: BlePlatformContext,
    private val onServerReady: () -> Unit,
    private val platformRef: WeakReference<StableBluetoothPlatform>,
    private val advertisingState: () -> OnlineState,
) : BleModule {
    private companion object {
        private const val TAG = "GattServerManager"
        /**
         * Data MTU reported in centralFinishedConnecting for a central that has had no
         * onMtuChanged callback.
         */
        private const val DEFAULT_MTU = 20
        /**
         * Below this API level no PSM characteristic is added and no L2CAP listener is started.
         */
        private const val L2CAP_SUPPORT_VERSION = Build.VERSION_CODES.Q

        // Delay before reporting a central whose L2CAP channel is still being set up
        private const val L2CAP_PUT_SYNC_DELAY = 100L

        /**
         * With 5 attempts and a sleep only between them, the listener gives up after at most 4
         * sleeps of 500 ms, about 2 seconds of waiting.
         */
        private const val L2CAP_LISTEN_ATTEMPTS = 5
        private const val L2CAP_ATTEMPT_DELAY_MS = 500L

        // Reserved return values for the L2CAP read/send calls.
        // Error codes are negative values; bytes read are positive.
        private const val L2CAP_ERR_NO_DATA = -2
        /**
         * Returned by the L2CAP read and send calls when no channel is stored for the central's
         * address.
         */
        private const val L2CAP_ERR_NO_CHANNEL = -1
        /**
         * Returned by sendL2capToCentral when the connection refuses the data. A successful send
         * of an empty array also returns 0, because the size is returned.
         */
        private const val L2CAP_ERR_PENDING = 0

        // Cap on simultaneous inbound (central->us) BLE connections. Above this we
        // disconnect new centrals. Pre-existing connections are NOT cancelled.
        private const val MAX_ACTIVE_BLE_SERVER_CONNECTIONS = 5
    }

    /**
     * Non-null only while the server is open. openServer returns early when it is set, and
     * closeServer clears it.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Kept across openServer calls so one callback object is reused, and dropped by closeServer.
     */
    private var serverCallback: ServerCallback? = null
    /**
     * Each device seen in onConnectionStateChange, by address. notifyToCentral needs the
     * BluetoothDevice object from here to send a notification.
     */
    private val heardCentrals = ConcurrentHashMap<String, BluetoothDevice>()
    /**
     * Addresses counted against MAX_ACTIVE_BLE_SERVER_CONNECTIONS. Only centrals allowed past the
     * cap are added.
     */
    private val connectedCentrals = ConcurrentHashMap.newKeySet<String>()
    /**
     * Usable payload size per central, already reduced by the 3-byte ATT header in onMtuChanged.
     */
    private val centralMTUs = ConcurrentHashMap<String, Int>()
    /**
     * Addresses of centrals that read the PSM but whose announce has not been handled yet. The
     * value is always true, so only the key's presence matters.
     */
    private val pendingCentralL2CapConnections = ConcurrentHashMap<String, Boolean>()
    /**
     * At most one L2CAP connection per address. A newer accepted socket replaces the older one,
     * which is then closed.
     */
    private val serverL2capChannels = ConcurrentHashMap<String, L2capConnection>()

    /**
     * Published on the handler thread only when the generation is unchanged. Its psm is what a
     * read of psmChar returns.
     */
    @RequiresApi(L2CAP_SUPPORT_VERSION)
    private var l2capServer: BluetoothServerSocket? = null

    /**
     * The accept-loop thread, interrupted by closeServer.
     */
    @RequiresApi(L2CAP_SUPPORT_VERSION)
    private var l2capServerThread: Thread? = null

    // Bumped by closeServer so a listener started before the close does not publish its socket.
    @Volatile
    private var serverGeneration = 0

    // Characteristics

    private val readChar = BluetoothGattCharacteristic(CHAR_UUID_READ, PROPERTY_NOTIFY, PERMISSION_READ).apply {
        // The CCC descriptor lets a central turn notifications on or off. Writes to it arrive in
        // onDescriptorWriteRequest, which acts only on readChar's descriptor.
        addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, PERMISSION_READ or PERMISSION_WRITE))
    }
    /**
     * Carries notifications that notifyToCentral sends with BleDataType.Control. Mesh data goes
     * through readChar instead.
     */
    private val controlReadChar =
        BluetoothGattCharacteristic(CHAR_UUID_CONTROL_READ, PROPERTY_NOTIFY, PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, PERMISSION_READ or PERMISSION_WRITE))
        }

    /**
     * Writes to this characteristic are reported as BleDataType.MeshData from
     * onCharacteristicWriteRequest.
     */
    private val writeChar =
        BluetoothGattCharacteristic(CHAR_UUID_WRITE, PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE)
    /**
     * Writes to this characteristic are reported as BleDataType.Control from
     * onCharacteristicWriteRequest.
     */
    private val controlWriteChar = BluetoothGattCharacteristic(
        CHAR_UUID_CONTROL_WRITE,
        PROPERTY_WRITE_NO_RESPONSE,
        PERMISSION_WRITE,
    )

    // Written by a central to announce itself once it has connected
    private val announceChar =
        BluetoothGattCharacteristic(CHAR_UUID_ANNOUNCE, PROPERTY_WRITE, PERMISSION_WRITE)

    /**
     * Read-only. A read returns the L2CAP listener's PSM as two bytes and marks the central as
     * pending an L2CAP channel.
     */
    private val psmChar = BluetoothGattCharacteristic(CHAR_UUID_PSM, PROPERTY_READ, PERMISSION_READ)

    /**
     * Closing only tears the server down. It can be opened again with openServer.
     */
    @SuppressLint("MissingPermission")
    override fun close() {
        closeServer()
    }

    /**
     * Returns false when there is no Android context, so openServer also stops on a missing
     * context.
     */
    private fun advertisingPermissionsGranted(): Boolean {
        val androidContext = context.androidContext ?: return false
        val permissions = DittoSyncPermissions(androidContext)
        return permissions.missingBluetoothServerPermissions().isEmpty()
    }

    /**
     * Each failure path reports advertisingStateChanged on the handler thread and returns without
     * storing gattServer, so a later call starts over. A missing service uuid is the one failure
     * that returns without any event.
     */
    fun openServer() {
        if (!context.isBleAllowed()) {
            context.runOnHandlerThread {
                context.events.advertisingStateChanged(
                    advertisingState(),
                    TransportCondition.TemporarilyUnavailable,
                )
            }
            return
        }
        // Makes repeated calls harmless while the server is open.
        if (gattServer != null) {
            return // already open
        }
        // The service cannot be built without a uuid, so the call stops without reporting a state.
        val serviceUuid =
            context.serviceUuid
                ?: return
        if (!advertisingPermissionsGranted()) {
            InternalDittoLog.e(
                "GattServerManager",
                (
                    "Acme Bluetooth LE sync is restricted due to missing Bluetooth permissions.\n" +
                        "Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().\n" +
                        "<https://acme.example/link/android-permissions>"
                    ).replace("\n", " "),
            )
            // Reported as Online with NoBlePeripheralPermission, so listeners see the permission
            // as the cause.
            context.runOnHandlerThread {
                context.events.advertisingStateChanged(
                    OnlineState.Online,
                    TransportCondition.NoBlePeripheralPermission,
                )
            }
            return
        }
        // advertisingPermissionsGranted returned true, and it returns false for a null Android
        // context, so this value was non-null when checked.
        val androidContext = context.androidContext!!

        InternalDittoLog.d("GattServerManager", "Starting advertising")
        val bluetoothManager = androidContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A missing manager or adapter is reported as NoBleHardware.
        if (bluetoothManager?.adapter == null) {
            context.runOnHandlerThread {
                context.events.advertisingStateChanged(OnlineState.Online, TransportCondition.NoBleHardware)
            }
            return
        }
        // Reuses a callback left from an earlier openServer, or creates and stores a new one.
        val serverCallback = serverCallback ?: ServerCallback().also {
            this.serverCallback = it
        }
        // A null server is reported as BleDisabled in the else branch below.
        val server = bluetoothManager.openGattServer(androidContext, serverCallback)
        if (server != null) {
            val service = BluetoothGattService(makeUuid(serviceUuid), SERVICE_TYPE_PRIMARY)
            val toAdd = buildList {
                add(readChar)
                add(controlReadChar)
                add(writeChar)
                add(controlWriteChar)
                add(announceChar)
                // Android versions < Q don't support L2CAP
                if (Build.VERSION.SDK_INT >= L2CAP_SUPPORT_VERSION) {
                    add(psmChar)
                }
            }
            // The first characteristic that cannot be added aborts startup with GenericFailure,
            // and no service is registered.
            for (it in toAdd) {
                if (!service.addCharacteristic(it)) {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "Failed to add characteristic $it to service, BLE server will not start",
                    )
                    context.runOnHandlerThread {
                        context.events.advertisingStateChanged(OnlineState.Online, TransportCondition.GenericFailure)
                    }
                    return
                }
            }
            // Registration finishes asynchronously in onServiceAdded, which triggers
            // onServerReady.
            server.addService(service)
            if (Build.VERSION.SDK_INT >= L2CAP_SUPPORT_VERSION) {
                val adapter = context.adapter
                if (adapter == null) {
                    context.runOnHandlerThread {
                        context.events.advertisingStateChanged(OnlineState.Online, TransportCondition.NoBleHardware)
                    }
                    return
                }
                // Captured on the calling thread before the listener starts. If closeServer runs
                // before the listener publishes, the counts differ and the socket is closed.
                val generation = serverGeneration
                Thread(
                    null,
                    {
                        var listenerSocket: BluetoothServerSocket? = null
                        var lastListenFailure: Exception? = null
                        var attempts = 0
                        // An IOException is retried after a delay. Any other exception ends the
                        // attempts at once.
                        for (i in 1..L2CAP_LISTEN_ATTEMPTS) {
                            attempts = i
                            try {
                                listenerSocket = adapter.listenUsingInsecureL2capChannel()
                                break
                            } catch (e: IOException) {
                                lastListenFailure = e
                                InternalDittoLog.w(
                                    tag = TAG,
                                    obj = "L2CAP listener failed to start (attempt $i). Exception: $e",
                                )
                                if (i < L2CAP_LISTEN_ATTEMPTS) {
                                    Thread.sleep(L2CAP_ATTEMPT_DELAY_MS)
                                }
                            } catch (e: Exception) {
                                lastListenFailure = e
                                break
                            }
                        }
                        val serverSocket = listenerSocket
                        // Without a listener the GATT server still runs. psmChar reads then answer
                        // with GATT_FAILURE because l2capServer stays null.
                        if (serverSocket == null) {
                            InternalDittoLog.e(
                                tag = TAG,
                                obj = "L2CAP listener failed to start after $attempts attempt(s). " +
                                    "Expect degraded Bluetooth performance. Exception: $lastListenFailure",
                            )
                            return@Thread
                        }
                        val listenerThread = Thread.currentThread()
                        // Publishing happens on the handler thread so it is ordered with
                        // closeServer's reads and writes of the same fields. If it is discarded,
                        // closing the socket makes the accept below throw, which ends the loop.
                        context.runOnHandlerThread {
                            if (generation != serverGeneration) {
                                runCatching { serverSocket.close() }
                            } else {
                                l2capServer = serverSocket
                                l2capServerThread = listenerThread
                            }
                        }
                        var socket: BluetoothSocket? = null
                        try {
                            // accept blocks, and an interrupt alone does not wake it. closeServer
                            // therefore also closes the server socket to end the loop.
                            while (!Thread.currentThread().isInterrupted) {
                                socket = serverSocket.accept()
                                // The address is turned into the same uuid-byte form that callers
                                // later pass to the read, send and notify functions.
                                val remoteBleUuid = makeUuidBytesFromAddress(socket.remoteDevice.address)
                                val conn = L2capConnection(remoteBleUuid, socket, true, platformRef)
                                // If there was already an L2cap connection from this device, cut it off
                                serverL2capChannels.put(socket.remoteDevice.address, conn)?.close()
                            }
                        } catch (e: Exception) {
                            // Any exception, including the one thrown when the listener socket is
                            // closed, ends the loop.
                            runCatching { socket?.close() }
                            InternalDittoLog.d(TAG, "Exited L2cap socket listening loop: $e")
                        }
                    },
                    "acme-ble-l2cap-server",
                ).start()
            }

            // Stored only after the service is registered and the listener has started, so it
            // marks a fully started server.
            this.gattServer = server
        } else {
            context.runOnHandlerThread {
                context.events.advertisingStateChanged(OnlineState.Online, TransportCondition.BleDisabled)
            }
        }
    }

    private fun closeServer() {
        // Bumped first, so a listener publishing after this point throws its socket away.
        serverGeneration++
        connectedCentrals.clear()
        val server = gattServer
        if (server != null) {
            server.clearServices()
            server.close()
            serverCallback = null
            gattServer = null
        }
        if (Build.VERSION.SDK_INT >= L2CAP_SUPPORT_VERSION) {
            // Every per-central L2CAP connection is closed before the map is cleared, so no
            // channel is left open.
            for ((_, connection) in serverL2capChannels) {
                connection.close()
            }
            serverL2capChannels.clear()
            pendingCentralL2CapConnections.clear()
            // Interrupting, then closing the socket, together stop the accept loop.
            l2capServerThread?.interrupt()
            l2capServerThread = null
            runCatching { l2capServer?.close() }.onFailure { e ->
                InternalDittoLog.w(TAG, "L2CAP listener close failed: $e")
            }
            l2capServer = null
        }
    }

    /**
     * Returns at once after posting the notification to the handler thread. wait_for_ready true
     * tells the caller to wait for centralReadyToSend from onNotificationSent. When the central is
     * unknown or the server is closed, the data is still reported as accepted, with wait_for_ready
     * false.
     */
    fun notifyToCentral(
        sendType: BleDataType,
        centralUuid: ByteArray,
        data: ByteArray,
    ): CValue<SendResult> {
        val device = heardCentrals[makeAddressFromUuidBytes(centralUuid)]
        if (device != null && gattServer != null) {
            // Control traffic and mesh data use separate notify characteristics.
            val characteristic = if (sendType == BleDataType.Control) controlReadChar else readChar
            context.runOnHandlerThread {
                try {
                    // gattServer is read again on the handler thread, so a server closed in the
                    // meantime gives null. The false argument asks for a notification rather than
                    // an indication.
                    val result = gattServer?.notifyCharacteristicChangedCompat(
                        device,
                        characteristic,
                        false,
                        data,
                    )
                    // Both a null result and a non-success status are treated as the central
                    // having unsubscribed.
                    if (result == null || result != BluetoothGatt.GATT_SUCCESS) {
                        context.events.centralUnsubscribed(centralUuid)
                    }
                } catch (e: NullPointerException) {
                    // Android bug. Inconsistent disconnect requests can trigger an NPE that we can't prevent
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "System-generated exception notifyToCentral - assume unsubscribed: $e",
                    )
                    context.events.centralUnsubscribed(centralUuid)
                } catch (e: RuntimeException) {
                    // A dead system service cannot recover in place, so a reset is requested and
                    // the central is treated as gone. Other runtime exceptions are rethrown.
                    if (e.isDeadSystemException()) {
                        InternalDittoLog.w(TAG, "DeadSystemException in notifyToCentral: $e")
                        context.requestReset()
                        context.events.centralUnsubscribed(centralUuid)
                    } else {
                        throw e
                    }
                }
            }
            return cValue {
                accepted = true
                wait_for_ready = true
            }
        } else {
            return cValue {
                accepted = true
                wait_for_ready = false
            }
        }
    }

    /**
     * Returns the number of bytes copied, L2CAP_ERR_NO_DATA when the connection has nothing, or
     * L2CAP_ERR_NO_CHANNEL. For a 512-byte buffer and 100 bytes waiting, conn.read(512) yields 100
     * bytes, which are written into the array, and 100 is returned.
     */
    fun readL2capFromCentral(
        centralUuid: ByteArray,
        data: CValue<DynamicArray<UByteVarOf<UByte>>>,
    ): Int {
        val maybeConn = serverL2capChannels[makeAddressFromUuidBytes(centralUuid)]
        return if (maybeConn != null) {
            val conn = maybeConn
            data.useContents {
                val unwrappedData = this
                // The read is limited to the caller's buffer size, so the copy below fits.
                val bs = conn.read(unwrappedData.size) ?: return L2CAP_ERR_NO_DATA
                bs.writeBytes(unwrappedData.array, bs.size)
                bs.size
            }
        } else {
            L2CAP_ERR_NO_CHANNEL
        }
    }

    /**
     * Returns data.size when the connection accepts all the data, L2CAP_ERR_PENDING when it
     * refuses it, or L2CAP_ERR_NO_CHANNEL.
     */
    fun sendL2capToCentral(
        centralUuid: ByteArray,
        data: ByteArray,
    ): Int {
        val maybeConn = serverL2capChannels[makeAddressFromUuidBytes(centralUuid)]
        return if (maybeConn != null) {
            val conn = maybeConn
            val ok = conn.send(data)
            if (ok) {
                data.size
            } else {
                L2CAP_ERR_PENDING
            }
        } else {
            L2CAP_ERR_NO_CHANNEL
        }
    }

    /**
     * This and makeAddressFromUuidBytes must be inverses, because every map is keyed by address
     * while callers identify centrals by these bytes.
     */
    private fun makeUuidBytesFromAddress(address: String): ByteArray = address.toAddressBytes()

    private fun makeAddressFromUuidBytes(uuid: ByteArray): String = uuid.toAddressString()

    /**
     * Every override except onPhyUpdate moves its work to the handler thread, so the maps are
     * updated in one order there.
     */
    private inner class ServerCallback : BluetoothGattServerCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(
            device: BluetoothDevice,
            status: Int,
            newState: Int,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                // A failed status is only logged. newState is still acted on.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "Central onConnectionStateChange() failed for ${device.address}. Status: $status",
                    )
                }
                heardCentrals[device.address] = device
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // An address already counted does not count twice. With 5 centrals
                        // connected, a sixth new address is cancelled and never added, so its
                        // later disconnect removes nothing from the set.
                        if (!connectedCentrals.contains(device.address) &&
                            connectedCentrals.size >= MAX_ACTIVE_BLE_SERVER_CONNECTIONS
                        ) {
                            InternalDittoLog.w(
                                tag = TAG,
                                obj = "Inbound BLE connection cap ($MAX_ACTIVE_BLE_SERVER_CONNECTIONS) reached; " +
                                    "closing ${device.address}, it will retry.",
                            )
                            gattServer?.cancelConnection(device)
                        } else {
                            connectedCentrals.add(device.address)
                            InternalDittoLog.d(
                                "GattServerManager",
                                "Central connected (${device.address}): " +
                                    "${connectedCentrals.size}/$MAX_ACTIVE_BLE_SERVER_CONNECTIONS active",
                            )
                        }
                    }

                    // A disconnect clears all per-central state and closes the L2CAP channel.
                    // Subscribers are told the central is unsubscribed.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        connectedCentrals.remove(device.address)
                        context.events.centralUnsubscribed(makeUuidBytesFromAddress(device.address))
                        InternalDittoLog.d(
                            "GattServerManager",
                            "Central disconnected (${device.address}): " +
                                "${connectedCentrals.size}/$MAX_ACTIVE_BLE_SERVER_CONNECTIONS active",
                        )
                        serverL2capChannels.remove(device.address)?.close()
                        pendingCentralL2CapConnections.remove(device.address)
                        centralMTUs.remove(device.address)
                    }
                }
            }
        }

        // onServerReady runs even when the status is a failure. The failure is only logged.
        override fun onServiceAdded(
            status: Int,
            service: BluetoothGattService,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "Central onServiceAdded() failed for ${service.uuid}. Status: $status",
                    )
                }
                InternalDittoLog.d(
                    "GattServerManager",
                    "Service added, starting BluetoothLeAdvertiser",
                )
                onServerReady()
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                val l2capServer = if (Build.VERSION.SDK_INT >= L2CAP_SUPPORT_VERSION) l2capServer else null
                // Only psmChar is served, and only once the L2CAP listener has been published. Any
                // other read gets GATT_FAILURE with an empty value.
                if (characteristic.uuid == CHAR_UUID_PSM && Build.VERSION.SDK_INT >= L2CAP_SUPPORT_VERSION && l2capServer != null) {
                    // If we have a set Psm, return it
                    val psm = l2capServer.psm
                    // The PSM is sent high byte first. A psm of 0x1234 becomes the bytes 0x12,
                    // 0x34.
                    val psmBytes = byteArrayOf(
                        (psm shr 8).toByte(),
                        (psm and 0xFF).toByte(),
                    )
                    // Marked before the response goes out, so a following announce can tell that
                    // this central expects an L2CAP channel.
                    pendingCentralL2CapConnections[device.address] = true
                    try {
                        gattServer?.sendResponse(device, requestId, GATT_SUCCESS, offset, psmBytes)
                    } catch (e: RuntimeException) {
                        if (e.isDeadSystemException()) {
                            InternalDittoLog.w(TAG, "DeadSystemException in sendResponse: $e")
                            this@GattServerManager.context.requestReset()
                        } else {
                            throw e
                        }
                    }
                } else {
                    // Return an empty failure response
                    try {
                        gattServer?.sendResponse(
                            device,
                            requestId,
                            BluetoothGatt.GATT_FAILURE,
                            0,
                            byteArrayOf(),
                        )
                    } catch (e: RuntimeException) {
                        if (e.isDeadSystemException()) {
                            InternalDittoLog.w(TAG, "DeadSystemException in sendResponse: $e")
                            this@GattServerManager.context.requestReset()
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
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                // The response echoes the written value back. Announce uses PROPERTY_WRITE, so it
                // is the characteristic most likely to ask for a response.
                if (responseNeeded) {
                    try {
                        gattServer?.sendResponse(device, requestId, GATT_SUCCESS, offset, value)
                    } catch (e: RuntimeException) {
                        if (e.isDeadSystemException()) {
                            InternalDittoLog.w(TAG, "DeadSystemException in sendResponse: $e")
                            this@GattServerManager.context.requestReset()
                        } else {
                            throw e
                        }
                    }
                }
                // Empty writes are answered but never forwarded.
                if (value.isEmpty()) {
                    return@runOnHandlerThread
                }
                when (characteristic.uuid) {
                    CHAR_UUID_WRITE -> {
                        context.events.receivedFromCentral(
                            makeUuidBytesFromAddress(device.address),
                            BleDataType.MeshData,
                            value,
                        )
                    }

                    CHAR_UUID_ANNOUNCE -> {
                        // If the central read the PSM but its L2CAP channel isn't up yet,
                        // wait briefly before reporting it as connected
                        val readL2capPsm = pendingCentralL2CapConnections.containsKey(device.address)
                        val l2capImmediatelyAvailable = serverL2capChannels.containsKey(device.address)
                        // The central read the PSM, but its channel has not been accepted yet. The
                        // report is held for L2CAP_PUT_SYNC_DELAY ms, then made with whatever
                        // channel state exists by then.
                        if (readL2capPsm && !l2capImmediatelyAvailable) {
                            context.handler.postDelayed(
                                {
                                    // remove returns null when a disconnect or a later announce
                                    // already cleared the entry. In that case nothing is reported,
                                    // which avoids a second report.
                                    val readL2cap = pendingCentralL2CapConnections.remove(device.address) ?: false
                                    val l2capAvailable = serverL2capChannels.containsKey(device.address)
                                    if (readL2cap) {
                                        context.events.centralFinishedConnecting(
                                            centralUuid = makeUuidBytesFromAddress(device.address),
                                            data = value,
                                            l2capAvailable = l2capAvailable,
                                            // UNWRAP-SAFE: Unlikely to be null. We default to the default MTU size if it is null
                                            mtu = centralMTUs[device.address] ?: DEFAULT_MTU,
                                        )
                                    }
                                },
                                L2CAP_PUT_SYNC_DELAY,
                            )
                        } else {
                            // Either no PSM was read or the channel is already up, so the report
                            // is made at once. The pending mark is dropped so a delayed report
                            // cannot follow.
                            pendingCentralL2CapConnections.remove(device.address)
                            context.events.centralFinishedConnecting(
                                centralUuid = makeUuidBytesFromAddress(device.address),
                                data = value,
                                l2capAvailable = l2capImmediatelyAvailable,
                                // UNWRAP-SAFE: Unlikely to be null. We default to the default MTU size if it is null
                                mtu = centralMTUs[device.address] ?: DEFAULT_MTU,
                            )
                        }
                    }

                    CHAR_UUID_CONTROL_WRITE -> {
                        context.events.receivedFromCentral(
                            makeUuidBytesFromAddress(device.address),
                            BleDataType.Control,
                            value,
                        )
                    }
                }
            }
        }

        // Every descriptor write is answered, but only readChar's CCC descriptor changes state.
        // Writes to controlReadChar's descriptor get only the response.
        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                InternalDittoLog.d(
                    tag = TAG,
                    obj = "Descriptor written",
                )
                if (responseNeeded) {
                    try {
                        gattServer?.sendResponse(device, requestId, GATT_SUCCESS, offset, value)
                    } catch (e: RuntimeException) {
                        if (e.isDeadSystemException()) {
                            InternalDittoLog.w(TAG, "DeadSystemException in sendResponse: $e")
                            this@GattServerManager.context.requestReset()
                        } else {
                            throw e
                        }
                    }
                }
                // Any value other than the enable bytes, such as the disable value, counts as
                // unsubscribing.
                val isSubscribing = value.contentEquals(ENABLE_NOTIFICATION_VALUE)
                val characteristic = descriptor.characteristic
                if (characteristic.uuid == CHAR_UUID_READ) {
                    if (!isSubscribing) {
                        context.events.centralUnsubscribed(makeUuidBytesFromAddress(device.address))
                    }
                    // The known MTU is sent again on each write to this descriptor, so the value
                    // is re-sent once the central subscribes.
                    val mtu = centralMTUs[device.address]
                    if (mtu != null) {
                        context.events.centralMtuUpdated(makeUuidBytesFromAddress(device.address), mtu)
                    }
                }
            }
        }

        // Runs on the callback thread without posting, because it only logs.
        @SuppressLint("MissingPermission")
        override fun onPhyUpdate(
            device: BluetoothDevice,
            txPhy: Int,
            rxPhy: Int,
            status: Int,
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "Could not set preferred data rate with " +
                            "remote device ${device.address}: GATT_REQUEST_NOT_SUPPORTED",
                    )
                } else {
                    InternalDittoLog.e(
                        tag = TAG,
                        obj = "onPhyUpdate() failed for ${device.address}. Status: $status",
                    )
                }
            } else {
                // Convert the PHY codes to human-readable strings
                val txPhyString = phyCodeToString(txPhy)
                val rxPhyString = phyCodeToString(rxPhy)
                InternalDittoLog.d(TAG, "GattServerCallback onPhyUpdate: txPhy $txPhyString rxPhy $rxPhyString")
            }
        }

        // Helper function to convert PHY codes to human-readable strings
        private fun phyCodeToString(code: Int): String =
            when (code) {
                BluetoothDevice.PHY_LE_1M -> "PHY_LE_1M"
                BluetoothDevice.PHY_LE_2M -> "PHY_LE_2M"
                BluetoothDevice.PHY_LE_CODED -> "PHY_LE_CODED"
                else -> "PHY Code: $code"
            }

        // A successful send lets the central receive the next notification, which matches
        // wait_for_ready in notifyToCentral. A failure is only logged.
        override fun onNotificationSent(
            device: BluetoothDevice,
            status: Int,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    context.events.centralReadyToSend(makeUuidBytesFromAddress(device.address))
                } else {
                    InternalDittoLog.w(
                        tag = TAG,
                        obj = "onNotificationSent() failed for ${device.address}. Status: $status",
                    )
                }
            }
        }

        override fun onMtuChanged(
            device: BluetoothDevice,
            mtu: Int,
        ) {
            val context = this@GattServerManager.context
            context.runOnHandlerThread {
                InternalDittoLog.d(
                    TAG,
                    "GattServerCallback: MTU changed to $mtu",
                )
                // 3 bytes for ATT_MTU header
                val dataMtu = mtu - 3
                centralMTUs[device.address] = dataMtu
                context.events.centralMtuUpdated(makeUuidBytesFromAddress(device.address), dataMtu)
            }
        }
    }

    /**
     * Reads the first 8 bytes as the high half and the next 8 as the low half, both big-endian.
     * Fewer than 16 bytes makes ByteBuffer throw BufferUnderflowException.
     */
    private fun makeUuid(uuidBytes: ByteArray): UUID {
        val bb = ByteBuffer.wrap(uuidBytes)
        val high = bb.long
        val low = bb.long
        return UUID(high, low)
    }
}
