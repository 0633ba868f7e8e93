// Stand-in for the native core's host part of the transports: it creates the platform managers the
// transport config enables by class name, as a native host does through JNI, and drives a registered
// BLE platform through its callback tables. It records what the platform reports in the core's log
// (debug level, "ble: ..."). The sync protocol over these links is not rebuilt.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.invokeDynamic
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

internal object TransportHosts {
    private val managerClasses = mapOf(
        "bluetooth_le" to "com.talveno.internal.transports.ble.DittoBluetoothManager",
        "wifi_aware" to "com.talveno.internal.transports.DittoWifiAwareManager",
        "lan" to "com.talveno.internal.transports.DittoNetworkInterfaceMonitor",
    )

    fun enabled(instance: Instance, key: String): Boolean {
        val p2p = (CoreCbor.decode(instance.transportConfig) as? Map<*, *>)?.get("peer_to_peer") as? Map<*, *>
        return (p2p?.get(key) as? Map<*, *>)?.get("enabled") == true
    }

    fun syncStarted(ditto: CPointer<CDitto>) {
        val instance = ditto.instance
        val context = dittoffi.androidContext ?: return
        for ((key, className) in managerClasses) {
            if (!enabled(instance, key) || instance.managers.containsKey(key)) continue
            val type = try {
                Class.forName(className)
            } catch (e: ClassNotFoundException) {
                continue
            }
            val manager = type.declaredConstructors.single { it.parameterCount == 2 }.apply { isAccessible = true }.newInstance(context, ditto)
            instance.managers[key] = manager
            call(manager, "setBleRequestedByUser", true)
            call(manager, "start")
        }
    }

    fun syncStopped(instance: Instance) {
        instance.managers.values.forEach {
            call(it, "stop")
            call(it, "close")
        }
        instance.managers.clear()
    }

    fun forward(instance: Instance, method: String, vararg arguments: Any) = instance.managers.values.forEach { call(it, method, *arguments) }

    private fun call(target: Any, method: String, vararg arguments: Any) {
        target.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == arguments.size }?.invoke(target, *arguments)
    }
}

/** The core's side of one registered BLE platform. */
class BleHost internal constructor(
    private val instance: Instance,
    private val client: BleClientCallbacks,
    private val server: BleServerCallbacks,
    private val context: CPointer<out CPointed>,
    private val release: () -> Unit,
) {
    /** The service both sides use: derived from the database id, so only instances of one app meet. */
    internal val serviceUuid: ByteArray =
        MessageDigest.getInstance("SHA-256").digest((instance.config["database_id"] as String).encodeToByteArray()).copyOf(16)
    private val announce: ByteArray = instance.peerKey.encodeToByteArray()
    private val peripherals = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var freed = false

    private fun log(message: String) = ditto_log(CLogLevel.Debug, "ble: $message")

    private fun uuidPointer(uuid: ByteArray) = CPointer<UByteArray16>(UByteArray16(CPointer(uuid.copyOf()), 16))

    @Suppress("UNCHECKED_CAST")
    private fun <R> call(function: AnyFn, vararg arguments: Any?): R = function.invokeDynamic(*arguments) as R

    /** A registered platform is told to scan and advertise at once. */
    internal fun registered() = deliver {
        log("platform registered")
        call<Unit>(client.startScanning, context, uuidPointer(serviceUuid), slice(announce))
        call<Unit>(server.startAdvertising, context, uuidPointer(serviceUuid), slice(instance.deviceName.encodeToByteArray()))
    }

    internal fun free() {
        if (freed) return
        freed = true
        log("platform freed")
        release()
    }

    internal fun scanningStateChanged(state: OnlineState, condition: TransportCondition) {
        log("scanning $state $condition")
        reportCondition(instance, ConditionSource.Bluetooth, condition)
    }

    internal fun advertisingStateChanged(state: OnlineState, condition: TransportCondition) {
        log("advertising $state $condition")
        reportCondition(instance, ConditionSource.Bluetooth, condition)
    }

    /** A peripheral heard for the first time is connected to. */
    internal fun advertisementHeard(uuid: ByteArray, manufacturerData: ByteArray?, name: String?, rssi: Float) {
        log("advertisement heard from ${uuid.hex()} name $name rssi $rssi")
        if (!freed && peripherals.add(uuid.hex())) deliver { call<Unit>(client.connectPeripheral, context, uuidPointer(uuid)) }
    }

    /** Once a peripheral is connected, the core announces itself to it. */
    internal fun connectionStateChanged(uuid: ByteArray, state: ConnectState, l2cap: Boolean, mtu: UInt) {
        log("peripheral ${uuid.hex()} $state l2cap $l2cap mtu $mtu")
        when (state) {
            ConnectState.Connected -> deliver {
                val result: CValue<SendResult> = call(client.writeToPeripheral, context, BleDataType.Control, uuidPointer(uuid), slice(announce))
                log("announce to peripheral ${uuid.hex()} accepted ${result.value.accepted}")
                if (l2cap) log("l2cap to peripheral ${uuid.hex()}: sent ${sendL2cap(uuid, announce, toCentral = false)}")
            }
            ConnectState.Disconnected -> peripherals.remove(uuid.hex())
            else -> Unit
        }
    }

    /** A central that finished connecting hears the core's announce. */
    internal fun centralConnected(uuid: ByteArray, metadata: ByteArray, l2cap: Boolean, mtu: UInt) {
        log("central ${uuid.hex()} connected l2cap $l2cap mtu $mtu")
        deliver {
            val result: CValue<SendResult> = call(server.notifyToCentral, context, BleDataType.Control, uuidPointer(uuid), slice(announce))
            log("announce to central ${uuid.hex()} accepted ${result.value.accepted}")
        }
    }

    internal fun received(from: String, uuid: ByteArray, type: BleDataType, data: ByteArray) =
        log("received $type from $from ${uuid.hex()}: ${data.decodeToString()}")

    /** Reads what the L2CAP channel holds: the read fills the buffer and returns the count. */
    internal fun l2capDataAvailable(uuid: ByteArray, fromCentral: Boolean) = deliver {
        val buffer = ByteArray(4096)
        val read: Int = call(
            if (fromCentral) server.readL2capFromCentral else client.readL2capFromPeripheral,
            context, uuidPointer(uuid), CValue(DynamicArray(CPointer<UByteVarOf<UByte>>(buffer), buffer.size)),
        )
        log("l2cap from ${if (fromCentral) "central" else "peripheral"} ${uuid.hex()}: " + if (read > 0) buffer.copyOf(read).decodeToString() else "none ($read)")
    }

    /** Sends over the L2CAP channel to a peer: the count sent, or a negative code. */
    fun sendL2cap(uuid: ByteArray, data: ByteArray, toCentral: Boolean): Int =
        call(if (toCentral) server.sendL2capToCentral else client.sendL2capToPeripheral, context, uuidPointer(uuid), slice(data))

    internal fun event(name: String, uuid: ByteArray, value: Any? = null) = log("$name ${uuid.hex()}${value?.let { " $it" } ?: ""}")

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
