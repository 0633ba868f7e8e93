// Stand-in for the native core's Wi-Fi Aware transport bindings and its host part: a registered
// platform, and one that goes online, is told to search and advertise; an elected peer is asked for
// a data path; what the platform reports is written to the core's log at debug level
// ("wifi aware: ..."). The data paths' sync protocol is not rebuilt: a created network counts as a
// connected peer.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_WifiAwarePlatformEvent
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.invokeDynamic

enum class dittoffi_wifi_aware_system_parameter_u64 { MaxErrorCount, RecentErrorDurationMs, BackgroundMode }

enum class dittoffi_transport_wifi_aware_background_mode {
    Off, OffOnBatteryOnly, BestEffortOn;

    companion object {
        fun fromOrError(value: UInt): dittoffi_transport_wifi_aware_background_mode =
            entries.getOrNull(value.toInt()) ?: throw IllegalArgumentException("unknown Wi-Fi Aware background mode $value")
    }
}

const val DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME = "transports_wifi_aware_max_error_count"
const val DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME = "transports_wifi_aware_recent_error_duration_ms"
const val DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME = "transports_wifi_aware_max_data_paths_older_devices"
const val DITTOFFI_TRANSPORTS_WIFI_AWARE_WIFI_SUBSYSTEM_RESET_ENABLED_NAME = "transports_wifi_aware_wifi_subsystem_reset_enabled"
const val DITTOFFI_TRANSPORTS_WIFI_AWARE_INSTANT_COMMUNICATION_ENABLED_NAME = "transports_wifi_aware_instant_communication_enabled"
const val DITTOFFI_TRANSPORTS_WIFI_AWARE_BACKGROUND_MODE_NAME = "transports_wifi_aware_background_mode"

/** The core's numeric system parameters: the stand-in keeps the defaults below. */
private val systemParametersU64 = mapOf(
    DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_ERROR_COUNT_NAME to 5uL,
    DITTOFFI_TRANSPORTS_WIFI_AWARE_RECENT_ERROR_DURATION_MS_NAME to 60_000uL,
    DITTOFFI_TRANSPORTS_WIFI_AWARE_MAX_DATA_PATHS_OLDER_DEVICES_NAME to 1uL,
    DITTOFFI_TRANSPORTS_WIFI_AWARE_BACKGROUND_MODE_NAME to dittoffi_transport_wifi_aware_background_mode.Off.ordinal.toULong(),
)

fun dittoffi_ditto_get_system_parameter_u64(ditto: CPointer<CDitto>, name: String): CValue<FfiResult<ULong>> =
    systemParametersU64[name]?.let { CValue(FfiResult(null, it)) }
        ?: CValue(FfiResult(ffiError(dittoffi_error_code.ValidationInvalidDittoConfig, "no system parameter $name"), 0uL))

class WifiAwareClientCallbacks(val startSearching: AnyFn, val stopSearching: AnyFn, val createNetwork: AnyFn, val updatePeer: AnyFn) : CStructVar() {
    companion object {
        fun cValue(clientStartSearching: AnyFn, clientStopSearching: AnyFn, clientCreateNetwork: AnyFn, clientUpdatePeer: AnyFn) =
            CValue(WifiAwareClientCallbacks(clientStartSearching, clientStopSearching, clientCreateNetwork, clientUpdatePeer))
    }
}

class WifiAwareServerCallbacks(val startAdvertising: AnyFn, val stopAdvertising: AnyFn, val updatePeer: AnyFn, val updateParameterU64: AnyFn) : CStructVar() {
    companion object {
        fun cValue(serverStartAdvertising: AnyFn, serverStopAdvertising: AnyFn, serverUpdatePeer: AnyFn, updateParameterU64: AnyFn) =
            CValue(WifiAwareServerCallbacks(serverStartAdvertising, serverStopAdvertising, serverUpdatePeer, updateParameterU64))
    }
}

/** The core's side of one registered Wi-Fi Aware platform. */
class WifiAwareHost internal constructor(
    private val instance: Instance,
    private val client: WifiAwareClientCallbacks,
    private val server: WifiAwareServerCallbacks,
    private val context: CPointer<out CPointed>,
    private val release: () -> Unit,
) {
    private val connected = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private var freed = false

    fun log(message: String) = ditto_log(CLogLevel.Debug, "wifi aware: $message")

    private val appName = (instance.config["database_id"] as String).hashCode().toUInt().toString(16)

    /** A registered platform, and one that goes online, searches for and advertises the app's service (hashed database id). */
    internal fun registered() {
        log("platform registered")
        startSearching()
        startAdvertising()
    }

    internal fun startSearching() = call(client.startSearching, cString(appName), cString(instance.peerKey))

    internal fun startAdvertising() = call(server.startAdvertising, cString(instance.peerKey), cString(appName), 4040.toUShort())

    /** An elected peer is asked for a data path. */
    internal fun peerAppeared(announce: String) {
        log("peer appeared $announce")
        call(client.createNetwork, cString(announce))
    }

    /** The core connects over a created data path and tells the platform the peer is connected. */
    internal fun networkCreated(announce: String, address: String) {
        log("network created for $announce at $address")
        if (connected.add(announce)) call(client.updatePeer, cString(announce), ConnectState.Connected)
    }

    internal fun peerDisappeared(announce: String) {
        log("peer disappeared $announce")
        if (connected.remove(announce)) call(client.updatePeer, cString(announce), ConnectState.Disconnected)
    }

    /** Calls into the platform from the core's thread, unless it was freed meanwhile. */
    private fun call(function: AnyFn, vararg arguments: Any?) = deliver { synchronized(this) { if (!freed) function.invokeDynamic(context, *arguments) } }

    internal fun free() = synchronized(this) {
        freed = true
        log("platform freed")
        release()
    }
}

fun ditto_add_wifi_aware_transport(
    ditto: CPointer<CDitto>,
    client: CValue<WifiAwareClientCallbacks>,
    server: CValue<WifiAwareServerCallbacks>,
    context: CPointer<out CPointed>,
    retain: CPointer<CFunction<(CPointer<*>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<*>) -> Unit>>,
): CPointer<TransportHandle_WifiAwarePlatformEvent> {
    retain.fn(context)
    val host = WifiAwareHost(ditto.instance, client.value, server.value, context) { release.fn(context) }
    host.registered()
    return CPointer(TransportHandle_WifiAwarePlatformEvent(host))
}

private val CPointer<TransportHandle_WifiAwarePlatformEvent>.host get() = (target as TransportHandle_WifiAwarePlatformEvent).host

fun ditto_wifi_aware_transport_free_handle(h: CPointer<TransportHandle_WifiAwarePlatformEvent>) = h.host.free()

fun ditto_wifi_aware_server_advertising_state_changed(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, state: OnlineState, condition: TransportCondition) =
    h.host.log("advertising $state $condition")

fun ditto_wifi_aware_client_scanning_state_changed(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, state: OnlineState, condition: TransportCondition) =
    h.host.log("searching $state $condition")

fun ditto_wifi_aware_client_peer_appeared(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, announce: String) = h.host.peerAppeared(announce)

fun ditto_wifi_aware_client_peer_disappeared(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, announce: String) = h.host.peerDisappeared(announce)

fun ditto_wifi_aware_client_peer_did_not_connect(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, announce: String) = h.host.log("peer did not connect $announce")

fun ditto_wifi_aware_client_network_did_create(
    h: CPointer<TransportHandle_WifiAwarePlatformEvent>, announce: String, scopeId: UInt, hostname: String, port: UShort, protocol: Int,
) = h.host.networkCreated(announce, "$hostname port $port protocol $protocol")

fun ditto_wifi_aware_client_go_online_request(h: CPointer<TransportHandle_WifiAwarePlatformEvent>) {
    h.host.log("client go online")
    h.host.startSearching()
}

/** Tells the core that a network interface came or went. */
fun dittoffi_ditto_notify_network_interface_changed(ditto: CPointer<CDitto>, interfaceName: String, networkHandle: ULong, available: Boolean) =
    ditto_log(CLogLevel.Debug, "network interface $interfaceName ($networkHandle) ${if (available) "available" else "lost"}")
