// Stand-in for the native core's BLE transport bindings: the types the BLE platform passes, the
// callback tables it registers and the events it reports. BleHost.kt holds the core's side.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf

enum class OnlineState { Offline, Online, GoingOffline }

enum class ConnectState { Connecting, Connected, Disconnecting, Disconnected }

enum class BleDataType { MeshData, Control }

/** 16 bytes (a UUID), laid out like a byte slice. */
class UByteArray16(var array: CPointer<UByteVarOf<UByte>>, var size: Int) : CStructVar() {
    /**
     * The bytes live in a Kotlin ByteArray on the JVM heap in this stub, unlike kotlinx.cinterop,
     * where a struct and the bytes its pointer reaches are in native memory.
     */
    constructor() : this(CPointer(ByteArray(16)), 16)
}

class SendResult : CStructVar() {
    var accepted = false
    var wait_for_ready = false
}

/** The company id the BLE advertisement's manufacturer data carries. */
const val DITTOFFI_TRANSPORTS_BLE_COMPANY_ID: Int = 0x0b3a

const val DITTOFFI_TRANSPORTS_BLE_WARM_GATT_CACHE_ENABLED_NAME: String = "transports_ble_warm_gatt_cache_enabled"

typealias AnyFn = CPointer<CFunction<Function<*>>>

class BleClientCallbacks(
    val startScanning: AnyFn, val stopScanning: AnyFn, val getScanningState: AnyFn, val connectPeripheral: AnyFn,
    val disconnectPeripheral: AnyFn, val writeToPeripheral: AnyFn, val readL2capFromPeripheral: AnyFn, val sendL2capToPeripheral: AnyFn,
) : CStructVar() {
    companion object {
        fun cValue(
            startScanning: AnyFn, stopScanning: AnyFn, getScanningState: AnyFn, connectPeripheral: AnyFn, disconnectPeripheral: AnyFn,
            writeToPeripheral: AnyFn, readL2capFromPeripheral: AnyFn, sendL2capToPeripheral: AnyFn,
        ) = CValue(
            BleClientCallbacks(
                startScanning, stopScanning, getScanningState, connectPeripheral, disconnectPeripheral,
                writeToPeripheral, readL2capFromPeripheral, sendL2capToPeripheral,
            ),
        )
    }
}

class BleServerCallbacks(
    val startAdvertising: AnyFn, val stopAdvertising: AnyFn, val getAdvertisingState: AnyFn, val notifyToCentral: AnyFn,
    val readL2capFromCentral: AnyFn, val sendL2capToCentral: AnyFn,
) : CStructVar() {
    companion object {
        fun cValue(
            startAdvertising: AnyFn, stopAdvertising: AnyFn, getAdvertisingState: AnyFn, notifyToCentral: AnyFn,
            readL2capFromCentral: AnyFn, sendL2capToCentral: AnyFn,
        ) = CValue(BleServerCallbacks(startAdvertising, stopAdvertising, getAdvertisingState, notifyToCentral, readL2capFromCentral, sendL2capToCentral))
    }
}

fun ditto_add_ble_transport(
    ditto: CPointer<CDitto>,
    callbacks: CValue<BleClientCallbacks>,
    callbacksContext: CPointer<out CPointed>,
    serverCallbacks: CValue<BleServerCallbacks>,
    serverCallbacksContext: CPointer<out CPointed>,
    retain: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<*>) -> Unit>>,
): CPointer<TransportHandle_BlePlatformEvent> {
    retain.fn(callbacksContext)
    val host = BleHost(ditto.instance, callbacks.value, serverCallbacks.value, callbacksContext) { release.fn(callbacksContext) }
    host.registered()
    return CPointer(TransportHandle_BlePlatformEvent(host))
}

fun ditto_ble_transport_free_handle(handle: CPointer<TransportHandle_BlePlatformEvent>) = handle.host.free()

private val CPointer<TransportHandle_BlePlatformEvent>.host get() = (target as TransportHandle_BlePlatformEvent).host

private fun CPointer<UByteArray16>.uuid(): ByteArray = (target as UByteArray16).let { it.array.readBytes16() }

private fun CPointer<UByteVarOf<UByte>>.readBytes16(): ByteArray = (target as ByteArray).copyOfRange(offset, offset + 16)

fun ble_scanning_state_changed(h: CPointer<TransportHandle_BlePlatformEvent>, state: OnlineState, condition: TransportCondition) =
    h.host.scanningStateChanged(state, condition)

fun ble_advertising_state_changed(h: CPointer<TransportHandle_BlePlatformEvent>, state: OnlineState, condition: TransportCondition) =
    h.host.advertisingStateChanged(state, condition)

fun ble_connection_state_changed(
    h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, state: ConnectState, l2cap: Int, mtu: UInt, gattStatus: Int = 0,
) = h.host.connectionStateChanged(uuid.uuid(), state, l2cap != 0, mtu)

fun ble_peripheral_mtu_updated(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, mtu: UInt) =
    h.host.event("peripheral mtu", uuid.uuid(), mtu)

fun ble_central_mtu_updated(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, mtu: UInt) =
    h.host.event("central mtu", uuid.uuid(), mtu)

fun ble_received_from_peripheral(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, type: BleDataType, data: Slice) =
    h.host.received("peripheral", uuid.uuid(), type, data.toByteArray())

fun ble_received_from_central(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, type: BleDataType, data: Slice) =
    h.host.received("central", uuid.uuid(), type, data.toByteArray())

fun ble_peripheral_ready_to_send(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) = h.host.event("peripheral ready to send", uuid.uuid())

fun ble_central_ready_to_send(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) = h.host.event("central ready to send", uuid.uuid())

fun ble_peripheral_l2cap_ready_to_send(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) =
    h.host.event("peripheral l2cap ready to send", uuid.uuid())

fun ble_peripheral_l2cap_data_available(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) =
    h.host.l2capDataAvailable(uuid.uuid(), fromCentral = false)

fun ble_central_l2cap_ready_to_send(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) =
    h.host.event("central l2cap ready to send", uuid.uuid())

fun ble_central_l2cap_data_available(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) =
    h.host.l2capDataAvailable(uuid.uuid(), fromCentral = true)

fun ble_central_unsubscribed(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>) = h.host.event("central unsubscribed", uuid.uuid())

fun ble_central_finished_connecting(h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, partingMetadata: Slice, l2cap: Int, mtu: UInt) =
    h.host.centralConnected(uuid.uuid(), partingMetadata.toByteArray(), l2cap != 0, mtu)

fun ditto_transports_ble_advertisement_heard(
    h: CPointer<TransportHandle_BlePlatformEvent>, uuid: CPointer<UByteArray16>, manufacturerData: Slice?, manufacturerDataIncludesId: Boolean, name: Slice?, rssi: Float,
) = h.host.advertisementHeard(uuid.uuid(), manufacturerData?.toByteArray(), name?.toByteArray()?.decodeToString(), rssi)

/** The core's system parameters, read by name; none is set in the stand-in, so each reads as false. */
fun dittoffi_ditto_get_system_parameter_bool(ditto: CPointer<CDitto>, name: String): CValue<FfiResult<Boolean>> = CValue(FfiResult(null, false))
