/*
 * Drives the library's Bluetooth LE transport under Robolectric by playing the Android system's
 * side. Each test grants the Bluetooth permissions, turns the adapter on and starts sync with BLE
 * enabled. It then calls the scan, GATT server, GATT client, L2CAP and adapter-state hooks the
 * system would call. Two shadows record the GATT servers and L2CAP channels the library opens in
 * process-wide lists, which are cleared after each test. Results are checked through the core's
 * log: lines prefixed "ble: " are queued, and awaitCoreLog consumes them in order while pumping
 * the main looper.
 */
package com.talveno.internal

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothManager
import com.talveno.internal.transports.ble.CCC_DESCRIPTOR_UUID
import com.talveno.internal.transports.ble.CHAR_UUID_ANNOUNCE
import com.talveno.internal.transports.ble.CHAR_UUID_CONTROL_READ
import com.talveno.internal.transports.ble.CHAR_UUID_CONTROL_WRITE
import com.talveno.internal.transports.ble.CHAR_UUID_PSM
import com.talveno.internal.transports.ble.CHAR_UUID_READ
import com.talveno.internal.transports.ble.CHAR_UUID_WRITE
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Robolectric's BluetoothManager, remembering the GATT servers it opens so the test can play the system's callbacks. */
@Implements(BluetoothManager::class)
class RecordingBluetoothManager : ShadowBluetoothManager() {
    /**
     * Opens the server as Robolectric would, then records it so serverReady can reach the callback
     * the library registered.
     */
    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer =
        super.openGattServer(context, callback, transport).also { servers += it }

    companion object {
        /**
         * Shared by every instance and by the test thread, which reads it while the library adds
         * to it; stopLogging empties it after each test.
         */
        val servers = java.util.concurrent.CopyOnWriteArrayList<BluetoothGattServer>()
    }
}

/** Robolectric's BluetoothDevice, remembering the L2CAP channels it creates. */
@Implements(BluetoothDevice::class)
class RecordingBluetoothDevice : ShadowBluetoothDevice() {
    /**
     * Creates the channel as Robolectric would and records it, so l2capCarriesDataBothWays can
     * read what the library writes and feed it replies.
     */
    @Implementation
    override fun createInsecureL2capChannel(psm: Int): BluetoothSocket = super.createInsecureL2capChannel(psm).also { channels += it }

    companion object {
        /**
         * Static like the server list and cleared in stopLogging, so single() in a later test sees
         * only that test's channel.
         */
        val channels = java.util.concurrent.CopyOnWriteArrayList<BluetoothSocket>()
    }
}

/**
 * Both recording shadows replace Robolectric's defaults for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingBluetoothManager::class, RecordingBluetoothDevice::class])
class BleTest : HostTest() {
    /**
     * Filled from the logging callback and drained by awaitCoreLog; a blocking queue lets the
     * callback's thread add while the test thread polls.
     */
    private val coreLog = LinkedBlockingQueue<String>()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun hostWithBluetooth() {
        // Grants the Android 12 Bluetooth runtime permissions and both location permissions, so
        // the library's permission checks find nothing missing.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Both the enabled flag and the state are set, so checks through either one see the radio
        // as on.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // Debug level is needed for the transport's progress lines to reach the callback at all.
        InternalDittoLogger(TestErrorFactory).apply {
            minimumLogLevel = InternalDittoLogLevel.DEBUG
            customLoggingCallback = object : InternalDittoCustomLoggingCallback {
                override fun log(level: InternalDittoLogLevel, message: String) {
                    // Only transport lines are kept, with their prefix removed, so awaited
                    // prefixes such as "scanning Online Ok" match from the start of the line.
                    if (message.startsWith("ble: ")) coreLog += message.removePrefix("ble: ")
                }
            }
        }
    }

    @After
    fun stopLogging() {
        // Clears the callback so later tests don't keep filling this test's queue.
        InternalDittoLogger(TestErrorFactory).customLoggingCallback = null
        RecordingBluetoothManager.servers.clear()
        RecordingBluetoothDevice.channels.clear()
    }

    /** The system tells the platform's GATT server that its service was added. */
    private fun serverReady(): BluetoothGattServer {
        // Waits until the library has opened a server and added its service, then takes the first
        // recorded server.
        val server = eventually { RecordingBluetoothManager.servers.firstOrNull()?.takeIf { it.services.isNotEmpty() } }
        // Robolectric never reports the service as added on its own, so the test makes that
        // callback; single() fails if more than one service was added.
        shadowOf(server).gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.services.single())
        return server
    }

    /** Sync start on a signed-in instance with BLE enabled, as the SDK does it. */
    private fun startWithBle(): InternalDitto<TestError> = open(InternalDittoConfig.Connect.Server("https://localhost")).apply {
        // Logs in with the development provider so the instance is signed in before sync starts.
        runBlocking { auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
        // BLE is switched on before sync.start(), so the transport comes up with sync.
        updateTransportConfig { peerToPeer { bluetoothLe { enabled = true } } }
        sync.start()
    }

    /** Waits for a core log line, letting the host's main looper run meanwhile (system callbacks arrive there). */
    private fun awaitCoreLog(prefix: String): String = eventually {
        // Lines before the first match are polled and dropped, so awaits must follow the order the
        // core logs in. A line already consumed can't be awaited again.
        generateSequence { coreLog.poll() }.firstOrNull { it.startsWith(prefix) }
    }

    /** An advertisement of the service the platform scans for, with a name and the company's data. */
    private fun advertisement(serviceUuid: java.util.UUID, name: String): ScanRecord {
        // The two 64-bit halves are written low half first, in little-endian order, which reverses
        // the UUID's 16 bytes into the order advertisements carry them.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(serviceUuid.leastSignificantBits).putLong(serviceUuid.mostSignificantBits).array()
        // Each advertising structure is a length byte counting its type byte plus data, then the
        // type: 17 is 1 + 16 UUID bytes under type 0x07, a complete list of 128-bit service UUIDs.
        // For "peer", 5 is 1 + 4 name bytes under 0x09, the complete local name.
        val bytes = byteArrayOf(17, 0x07) + uuid + byteArrayOf((name.length + 1).toByte(), 0x09) + name.encodeToByteArray()
        return ScanRecord.parseFromBytes(bytes)
    }

    @Test
    fun scanningStartsAndAnAdvertisementHeardReachesTheCore() {
        startWithBle()
        // Scanning is reported online before the scan is looked up, so the scan below is the
        // library's active one.
        awaitCoreLog("scanning Online Ok")
        val scan = eventually { shadowOf(adapter.bluetoothLeScanner).activeScans.firstOrNull() }
        // The advertisement reuses the UUID the library filters on, so the result passes its scan
        // filter.
        val serviceUuid = scan.scanFilters().single().serviceUuid!!.uuid

        // The system reports a peripheral advertising that service.
        val peripheral = adapter.getRemoteDevice("11:22:33:44:55:66")
        // The RSSI is given as the integer -50 and the core logs it as -50.0.
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(peripheral, advertisement(serviceUuid, "peer"), -50, 0L))

        val heard = awaitCoreLog("advertisement heard")
        assertTrue(heard, heard.endsWith("name peer rssi -50.0"))
    }

    @Test
    fun advertisingStartsWithAnAdvertisingSetOnceTheServerIsReady() {
        startWithBle()
        serverReady()
        // Advertising is only reported online after serverReady has delivered onServiceAdded.
        awaitCoreLog("advertising Online Ok")
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // One advertising-set request and no legacy startAdvertising requests show the library
        // uses the advertising-set API.
        assertEquals(1, advertiser.advertisingSetRequestCount)
        assertEquals(0, advertiser.advertisementRequestCount)
    }

    @Test
    fun gattServerAnswersAnAnnounceWriteAndNotifiesTheCentral() {
        startWithBle()
        val server = serverReady()
        val callback = shadowOf(server).gattServerCallback
        val central = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        // The central connects and negotiates an MTU of 185 before it writes.
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onMtuChanged(central, 185)
        val announce = server.services.single().characteristics.first { it.uuid == CHAR_UUID_ANNOUNCE }
        // The arguments are request id 1, not a prepared write, response needed, offset 0, then
        // the value. Because a response is needed, the server must answer this write.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, announce, false, true, 0, "central".encodeToByteArray())

        // The expected id is the address without colons, lowercased and padded with 20 zeros to 32
        // characters: "aabbccddeeff" followed by 20 "0".
        val centralId = central.address.replace(":", "").lowercase() + "0".repeat(20)
        // The expected log gives 182 for a negotiated MTU of 185, 3 below it.
        assertEquals("central $centralId connected l2cap false mtu 182", awaitCoreLog("central $centralId connected"))
        // The connected line must be logged before the announce line, since awaitCoreLog drops
        // what it passes.
        assertEquals("announce to central $centralId accepted true", awaitCoreLog("announce to central"))
        // The one response sent back to the write carries the written bytes.
        assertArrayEquals("central".encodeToByteArray(), shadowOf(server).responses.single())

        // Back after a disconnect, the central announces before any new MTU exchange: the default MTU holds.
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        // After reconnecting, no onMtuChanged is made, so the expected log gives 20, 3 below the
        // default MTU of 23.
        callback.onConnectionStateChange(central, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 2, announce, false, true, 0, "central".encodeToByteArray())
        assertEquals("central $centralId connected l2cap false mtu 20", awaitCoreLog("central $centralId connected"))
    }

    /** The peripheral's service as the platform's server publishes it: notify characteristics, writes and the announce. */
    private fun peripheralService(): BluetoothGattService = BluetoothGattService(java.util.UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // Each notify characteristic carries a CCC descriptor, so the client's subscriptions have
        // a descriptor to write to.
        for (uuid in listOf(CHAR_UUID_READ, CHAR_UUID_CONTROL_READ)) {
            addCharacteristic(
                BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
                },
            )
        }
        // The data, control and announce writes get write properties and permissions so the
        // client's writes are accepted.
        for (uuid in listOf(CHAR_UUID_WRITE, CHAR_UUID_CONTROL_WRITE, CHAR_UUID_ANNOUNCE)) {
            addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
    }

    /** Plays the system for a peripheral the core connects to: heard, linked, its service discovered. */
    private fun linkPeripheral(service: BluetoothGattService): BluetoothDevice {
        // Waits for the library's scan before answering it.
        val scan = eventually { shadowOf(adapter.bluetoothLeScanner).activeScans.firstOrNull() }
        val peripheral = adapter.getRemoteDevice("11:22:33:44:55:66")
        // Hearing this advertisement makes the library connect to the peripheral over GATT.
        scan.scanCallback()!!.onScanResult(
            ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(peripheral, advertisement(scan.scanFilters().single().serviceUuid!!.uuid, "peer"), -50, 0L),
        )
        // Waits for the GATT client the library creates on the peripheral's device.
        val gatt = eventually { shadowOf(peripheral).bluetoothGatts.firstOrNull() }
        // Registers the service before the connection is reported, so the discovery the library
        // starts finds it.
        shadowOf(gatt).addDiscoverableService(service)
        // The connected state is what sets the library's queued handshake going.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        return peripheral
    }

    @Test
    fun gattClientHandshakeRunsThroughTheCommandQueueToItsAnnounceWrite() {
        startWithBle()
        val service = peripheralService()
        linkPeripheral(service)

        // Discovery, both subscriptions and the announce write run one after another through the queue.
        awaitCoreLog("peripheral 11223344556600000000000000000000 Connected l2cap false")
        // Each descriptor holding ENABLE_NOTIFICATION_VALUE shows the client subscribed to both
        // notify characteristics.
        for (uuid in listOf(CHAR_UUID_READ, CHAR_UUID_CONTROL_READ)) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, service.getCharacteristic(uuid).getDescriptor(CCC_DESCRIPTOR_UUID).value)
        }
        // A value on the announce characteristic shows the client wrote its announce.
        assertNotNull(service.getCharacteristic(CHAR_UUID_ANNOUNCE).value)
        assertTrue(awaitCoreLog("announce to peripheral").endsWith("accepted true"))
    }

    @Test
    fun l2capCarriesDataBothWays() {
        val ditto = startWithBle()
        // A readable PSM characteristic is what makes the client open an L2CAP channel; the
        // expected log changes to "l2cap true".
        val service = peripheralService().apply {
            addCharacteristic(BluetoothGattCharacteristic(CHAR_UUID_PSM, BluetoothGattCharacteristic.PROPERTY_READ, 0).apply { value = byteArrayOf(0, 0x81.toByte()) })
        }
        linkPeripheral(service)
        awaitCoreLog("peripheral 11223344556600000000000000000000 Connected l2cap true")

        // The channel the client opened for the peripheral's PSM: what the core sends comes out of it.
        val channel = shadowOf(RecordingBluetoothDevice.channels.single())
        // The first data the core sends over the channel is the local peer key.
        val announce = ditto.presence.graph.localPeer.peerKey
        // The logged byte count is compared with the key's length in characters.
        assertEquals("l2cap to peripheral 11223344556600000000000000000000: sent ${announce.length}", awaitCoreLog("l2cap to peripheral"))
        // Reads that many bytes from what the library wrote and compares them with the key.
        assertEquals(announce, ByteArray(announce.length).also { channel.outputStreamSink.read(it) }.decodeToString())

        // Bytes written to the feeder come out of the channel's input stream on the library's
        // side.
        channel.inputStreamFeeder.write("hello".encodeToByteArray())
        // Flushes the feeder so the library's read sees the bytes.
        channel.inputStreamFeeder.flush()
        assertEquals("l2cap from peripheral 11223344556600000000000000000000: hello", awaitCoreLog("l2cap from peripheral"))
    }

    @Test
    fun anAdapterTurnedOffAndOnIsReportedAndScanningResumes() {
        startWithBle()
        awaitCoreLog("scanning Online Ok")
        // Sends the adapter state broadcast the library registers for, with the new state as its
        // extra.
        fun adapterState(state: Int) = app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))

        // STATE_TURNING_OFF alone is enough for both scanning and advertising to report
        // BleDisabled.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF)
        awaitCoreLog("scanning Online BleDisabled")
        // Scanning's line must be logged before advertising's, since awaitCoreLog drops earlier
        // lines.
        awaitCoreLog("advertising Online BleDisabled")
        adapterState(BluetoothAdapter.STATE_ON)
        // The platform re-enables half a second after STATE_ON.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        awaitCoreLog("scanning Online Ok")
    }
}
