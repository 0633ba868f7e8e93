/*
 * Runs the peripheral side of a BLE transport on Android: it hosts a GATT service whose UUID comes
 * from serviceUuid, advertises that UUID with an announce string in the scan response, and on
 * Android 10+ accepts L2CAP connections on a background thread. doStartAdvertising opens the GATT
 * server and starts the L2CAP listener, while startAdvertiser (pre-API-26 call) and
 * startAdvertisingSet (API 26+ advertising sets) only broadcast, so serving and advertising are
 * separate steps. Failures are not thrown but reported through advertisingStateChanged with a
 * TransportCondition, posted to the handler thread. doStopAdvertising tears down the advertiser,
 * callbacks, GATT server and L2CAP sockets on the handler thread, after which gattServer is null
 * again and a new start can proceed.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_BLE_COMPANY_ID
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import java.io.Closeable
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform
    private constructor(
        private val manager: DittoBluetoothManager,
        @Volatile private var context: Context?,
        reference: IUniquePtr,
        private val connectionEvents: BluetoothConnectionEventFlow,
        placeholder: Any?
    ) : Closeable, ArcStableReference.Owner {
    // Non-null once doStartAdvertising has finished its setup; it serves as the already-started
    // guard there and is reset to null by doStopAdvertising.
    private var gattServer: BluetoothGattServer? = null
    // startAdvertiser and startAdvertisingSet do nothing through the safe call while this is null;
    // doStopAdvertising stops the broadcast through it and then clears it.
    private var advertiser: BluetoothLeAdvertiser? = null

    // Assigned by initServerCallback before the GATT server is opened, and dropped together with
    // the server on stop.
    private var serverCallback: BluetoothGattServerCallback? = null
    // doStopAdvertising needs this same instance to stop a pre-API-26 broadcast, so it must stay
    // set while advertising that way.
    private var advertiseCallback: AdvertiseCallback? = null

    // API 26+ counterpart of advertiseCallback; stopAdvertisingSet is matched by this callback,
    // and it is nulled with advertisingSet on stop.
    @RequiresApi(26)
    private var adsetCallback: AdvertisingSetCallback? = null

    @RequiresApi(26)
    private var advertisingSet: AdvertisingSet? = null

    // Sent as UTF-8 bytes in the scan response's manufacturer data; it is read when a start method
    // builds the payload, so a later change does not reach an advertisement already running.
    @Volatile
    private var advertisingAnnounce: String = ""

    // Transport data
    private val readChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_READ_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE + BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    )

    // Same property mask as readChar, write without response plus notify with read permission; the
    // flags are distinct bits, so adding them gives the same mask as or.
    private val controlReadChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_CONTROL_READ_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE + BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    )

    // Peers can only write to it without a response; it has no read or notify property.
    private val writeChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_WRITE_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    // Same write-only shape as writeChar under its own UUID.
    private val controlWriteChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_CONTROL_WRITE_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    // Notify-only, so a central can subscribe to it but not read or write it.
    private val announceChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_ANNOUNCE_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    )

    // Added to the service only on API 29+, the same level at which the L2CAP listener is created.
    private val psmChar: BluetoothGattCharacteristic = BluetoothGattCharacteristic(
        makeUuid(DITTOFFI_TRANSPORTS_BLE_CHAR_PSM_UUID_BYTES),
        BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )

    // Accepted L2CAP connections keyed by the remote device's Bluetooth address; a new connection
    // from the same address replaces and closes the old one.
    private val serverL2capChannels: ConcurrentHashMap<String, L2capConnection> = ConcurrentHashMap()
    // the accept() call in the L2CAP server thread is blocking,
    // so we need to keep a reference in order to be able to gracefully
    // shut it down from another thread
    @RequiresApi(29)
    private var l2capServer: BluetoothServerSocket? = null

    // Set from the handler thread once the listener is up, so doStopAdvertising can interrupt it.
    @RequiresApi(29)
    private var l2capServerThread: Thread? = null

    // Emptied on stop together with serverL2capChannels.
    private val pendingCentralL2CapConnections: ConcurrentHashMap<String, Boolean> =
        ConcurrentHashMap()

    // Cleared by stopAdvertising on the handler thread; volatile so other threads see the change.
    @Volatile
    private var isAdvertising = false

    // Raw bytes turned into the service UUID by makeUuid; doStartAdvertising returns quietly while
    // it is null, but both broadcast methods dereference it with !! and throw.
    @Volatile
    private var serviceUuid: ByteArray? = null

    // Opens the GATT server, registers the service and, on API 29+, starts the L2CAP listener; it
    // does not begin the broadcast itself. Each failure exit reports a TransportCondition on the
    // handler thread, except the already-started and missing-UUID cases, which return quietly.
    private fun doStartAdvertising() {
        // The online state is passed through unchanged here; only the condition becomes
        // TemporarilyUnavailable.
        if (!manager.isBleAllowed) {
            runOnHandlerThread {
                advertisingStateChanged(
                    advertisingState,
                    TransportCondition.TemporarilyUnavailable
                )
            }
            return
        }

        val gattServer = gattServer
        if (gattServer != null) { // Check if we are already advertising
            return
        }

        val serviceUuidBytes = serviceUuid ?: return
        val ctx = context

        // The state stays Online and the problem is surfaced only as the NoBlePeripheralPermission
        // condition.
        if (!advertisingPermissionsGranted()) {
            InternalDittoLog.e(
                "StableBluetoothPlatform",
                STRING_ADVERTISE_PERMISSION_REQUIRED.replace("\n", " ")
            )
            runOnHandlerThread {
                advertisingStateChanged(
                    OnlineState.Online,
                    TransportCondition.NoBlePeripheralPermission
                )
            }

            // TODO: should we error Peer be notified?
            return
        }

        InternalDittoLog.d("StableBluetoothPlatform", "Starting advertising")

        // Setup the GATT service and callback
        val bluetoothManager =
            ctx!!.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A missing system service and a null adapter are both reported as NoBleHardware.
        if (bluetoothManager == null || bluetoothManager.adapter == null) {
            runOnHandlerThread {
                advertisingStateChanged(
                    OnlineState.Online,
                    TransportCondition.NoBleHardware
                )
            }
            return
        }

        // The callback has to exist before openGattServer, which takes it as an argument.
        initServerCallback()
        // A null server is reported as BleDisabled.
        val localGattServer = bluetoothManager.openGattServer(ctx, serverCallback)
        if (localGattServer == null) {
            runOnHandlerThread {
                advertisingStateChanged(
                    OnlineState.Online,
                    TransportCondition.BleDisabled
                )
            }
            return
        }

        // Prepare the service to advertising:
        // - init the service
        // - register all the characteristics with it
        // - add the service to the server, which will transmit it
        val serviceUUID = makeUuid(serviceUuidBytes)
        val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // A failed add ends the start with GenericFailure before gattServer is assigned, so a
        // later call tries the whole setup again.
        val characteristics = mutableListOf(
            readChar,
            controlReadChar,
            writeChar,
            controlWriteChar,
            announceChar
        )
        // Only at API 29 (Q) is psmChar included, matching the L2CAP branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            characteristics.add(psmChar)
        }
        for (characteristic in characteristics) {
            if (!service.addCharacteristic(characteristic)) {
                InternalDittoLog.w("StableBluetoothPlatform", "Failed to add characteristic $characteristic to service, BLE server will not start")
                runOnHandlerThread {
                    advertisingStateChanged(
                        OnlineState.Online,
                        TransportCondition.GenericFailure
                    )
                }
                return
            }
        }
        localGattServer.addService(service)

        // Create a L2CAP channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Copied into a local so the thread lambda captures the value that passed the null
            // check.
            val adapter = adapter
            if (adapter == null) {
                runOnHandlerThread {
                    advertisingStateChanged(
                        OnlineState.Online,
                        TransportCondition.NoBleHardware
                    )
                }
                return
            }

            // The listener gets its own named thread because setup may retry with sleeps and
            // accept() blocks.
            val l2capServerThread = Thread(null, {
                var l2capServer: BluetoothServerSocket? = null
                var lastException: Exception? = null
                // Up to five attempts; four 500 ms sleeps between them mean a listener that never
                // starts gives up after about 2 seconds plus the time of the failed calls.
                for (i in 1..5) {
                    try {
                        l2capServer = adapter.listenUsingInsecureL2capChannel()
                        break
                    } catch (e: IOException) {
                        lastException = e
                        InternalDittoLog.w(
                            "StableBluetoothPlatform",
                            "L2CAP listener failed to start (attempt $i). Exception: $e"
                        )
                        // No sleep after the fifth failure, since the loop ends there.
                        if (i < 5) {
                            Thread.sleep(500)
                        }
                    }
                }
                // Giving up leaves l2capServer and l2capServerThread unset; the GATT server set up
                // above is kept.
                if (l2capServer == null) {
                    InternalDittoLog.e(
                        "StableBluetoothPlatform",
                        "L2CAP listener failed to start after 5 attempts. Expect degraded Bluetooth performance. Exception: $lastException"
                    )
                    return@Thread
                }

                val currentThread = Thread.currentThread()
                // Published on the handler thread, where doStopAdvertising uses them to close the
                // socket and interrupt this thread.
                runOnHandlerThread {
                    this.l2capServer = l2capServer
                    this.l2capServerThread = currentThread
                }

                // Holds the most recently accepted socket so the catch block can close it.
                var socket: BluetoothSocket? = null
                try {
                    // The interrupt flag is checked only between accepts; a blocked accept() ends
                    // when the server socket is closed, which throws into the catch below.
                    while (!Thread.currentThread().isInterrupted) {
                        socket = l2capServer.accept();

                        val peerIdentifierText = socket.remoteDevice.address;
                        // The peer is identified by bytes that makeUuidBytesFromAddress builds
                        // from its Bluetooth address.
                        val peerIdentifier = makeUuidBytesFromAddress(peerIdentifierText);

                        // The third argument is true for connections accepted here; the platform
                        // is passed through a WeakReference so the connection does not hold it
                        // strongly.
                        val newConText = L2capConnection(
                            peerIdentifier,
                            socket,
                            true,
                            WeakReference(this)
                        );

                        // put returns any connection already stored for that address, and closing
                        // it keeps one connection per remote device.
                        val oldContext = this.serverL2capChannels.put(socket.remoteDevice.address, newConText);
                        oldContext?.close()
                    }
                } catch (e: Exception) {
                    // runCatching keeps a close failure from escaping the thread; the exception
                    // that ended the loop is only logged at debug level.
                    runCatching {
                        socket?.close()
                    }
                    InternalDittoLog.d(
                        "StableBluetoothPlatform",
                        "Exited L2cap socket listening loop: $e"
                    )
                }
            }, "ditto-ble-l2cap-server");
            l2capServerThread.start();
        }

        // Assigned last, so the already-started guard trips only after the whole setup has
        // succeeded.
        this.gattServer = localGattServer
    }

    // Starts a connectable broadcast with the pre-API-26 startAdvertising call: the advertising
    // packet carries the service UUID, and the scan response carries the announce under the BLE
    // company ID.
    private fun startAdvertiser() {
        val serviceUuidBytes = serviceUuid!!
        val serviceUUID = makeUuid(serviceUuidBytes)

        // Timeout 0 means no time limit, so the broadcast lasts until doStopAdvertising stops it.
        val settings = AdvertiseSettings.Builder()
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTimeout(0) // Unlimited timeout, will stop when requested
            .build()

        // The device name is left out of both payloads, leaving room in the 31-byte legacy packets
        // for the UUID and the announce.
        val packetPayload = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(serviceUUID))
            .setIncludeDeviceName(false)
            .build()

        val scanResponsePayload = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(
                DITTOFFI_TRANSPORTS_BLE_COMPANY_ID,
                advertisingAnnounce.toByteArray()
            )
            .build()

        InternalDittoLog.d("StableBluetoothPlatform", "startAdvertising")

        // Posted to the handler thread; skipped if advertiser is null by the time it runs.
        runOnHandlerThread {
            advertiser?.startAdvertising(
                settings,
                packetPayload,
                scanResponsePayload,
                advertiseCallback
            )
        }
    }


    // Same payloads as startAdvertiser, sent through a connectable, scannable advertising set in
    // legacy mode; doStopAdvertising stops it with adsetCallback.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun startAdvertisingSet() {
        val serviceUuidBytes = serviceUuid!!
        val serviceUUID = makeUuid(serviceUuidBytes)
        val packetPayload = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(serviceUUID))
            .setIncludeDeviceName(false)
            .build()

        // Scan response
        val scansdParams = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(
                DITTOFFI_TRANSPORTS_BLE_COMPANY_ID,
                advertisingAnnounce.toByteArray()
            )
            .build()

        // Legacy mode keeps the advertisements in the classic format, so scanners that do not
        // handle extended advertising still see them.
        val adsetparams = AdvertisingSetParameters.Builder()
            .setConnectable(true)
            .setScannable(true)
            .setLegacyMode(true)
            .build()

        InternalDittoLog.d("StableBluetoothPlatform", "startAdvertiser using AdvertisingSet")

        // The nulls mean no periodic parameters and no periodic data, and the two zeros set no
        // duration limit and no event limit, so the set runs until stopped.
        runOnHandlerThread {
            advertiser?.startAdvertisingSet(
                adsetparams,
                packetPayload,
                scansdParams,
                null,
                null,
                0,
                0,
                adsetCallback
            )
        }
    }

    // Runs on the handler thread, as doStopAdvertising requires; a NullPointerException during
    // teardown is logged at verbose level and swallowed.
    internal fun stopAdvertising() {
        runOnHandlerThread {
            isAdvertising = false
            try {
                doStopAdvertising()
            } catch (ex: NullPointerException) {
                InternalDittoLog.v(
                    "StableBluetoothPlatform",
                    "Null pointer in doStopAdvertising {$ex}"
                )
            }
        }
    }

    // Reports TemporarilyUnavailable with the current online state; it does not tear down the
    // server or the advertiser.
    internal fun disableServer() {
        runOnHandlerThread {
            advertisingStateChanged(
                advertisingState,
                TransportCondition.TemporarilyUnavailable
            )
        }
    }

    /**
     * Must be called from the handler thread.
     */
    private fun doStopAdvertising() {
        // The stop call follows the OS level: API 26+ stops the set through adsetCallback, older
        // versions stop through advertiseCallback.
        this.advertiser?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                adsetCallback?.let { cb -> it.stopAdvertisingSet(cb) }
                adsetCallback = null
                advertisingSet = null
            } else {
                advertiseCallback?.let { cb ->
                    it.stopAdvertising(cb)
                }
                advertiseCallback = null
            }
            this.advertiser = null
        }

        // Nulling gattServer after clearing and closing it lets the next doStartAdvertising get
        // past its already-started check.
        this.gattServer?.let {
            it.clearServices();
            it.close()
            serverCallback = null
            gattServer = null
        }

        // Accepted connections are closed first, then the listener thread is interrupted, then the
        // server socket is closed to wake a blocked accept().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for ((_, connection) in serverL2capChannels) {
                connection.close()
            }
            serverL2capChannels.clear();
            pendingCentralL2CapConnections.clear()

            this.l2capServerThread?.let {
                it.interrupt();
                //This will interrupt I/O in Thread.sleep and other methods like join,
                // if interrupted during waiting simple interrupted flag will be set and methods also throws InterruptedException
            }
            l2capServerThread = null

            this.l2capServer?.let {
                // This is the line that actually causes the thread to quit
                // and the `Thread.interrupt` is also required above
                it.close()
            }
            l2capServer = null
        }
    }

    companion object {
        /**
         * doStartAdvertising logs this with its newlines replaced by spaces.
         */
        private const val STRING_ADVERTISE_PERMISSION_REQUIRED = "" +
                "Ditto Bluetooth LE sync is restricted due to missing Bluetooth permissions.\n" +
                "Please check both AndroidManifest.xml and calls to ActivityCompat.requestPermissions().\n" +
                "<https://docs.example/link/android-permissions>"

        /**
         * {peerId} is literal text inside the string, not Kotlin interpolation.
         */
        private const val STRING_SOCKET_CONNECT_FAILED = "" +
                "L2CAP Socket failed to connect to {peerId}\n" +
                "If this error happens often, please report your device to Ditto so we can look into setting up workarounds.\n" +
                "We are already aware of some devices that require workarounds and are tracking them."
    }
}
