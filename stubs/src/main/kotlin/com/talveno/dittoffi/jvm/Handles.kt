// Stand-in for the native core's opaque handles: each is a Kotlin object holding the stand-in's state.
package com.talveno.dittoffi.jvm

import com.talveno.dittoffi.Instance
import com.talveno.dittoffi.dittoffi_error_code
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Unlike a Kotlin/Native opaque handle, which holds only a native address, each handle class here
 * carries its state as Kotlin fields, and code reaches that state by casting a CPointer's target.
 */
class CDitto internal constructor(internal val instance: Instance) : CPointed()

class dittoffi_error internal constructor(internal val code: dittoffi_error_code, internal val message: String) : CPointed()

class dittoffi_panic internal constructor(internal val message: String, internal val stackTrace: String) : CPointed()

class dittoffi_query_result internal constructor(
    internal val items: List<dittoffi_query_result_item>,
    internal val mutatedIds: List<ByteArray>,
    internal val commitId: ULong?,
) : CPointed()

class dittoffi_query_result_item internal constructor(internal val value: Map<String, Any?>) : CPointed()

class dittoffi_store_observer internal constructor(internal val state: com.talveno.dittoffi.StoreObserverState) : CPointed()

class dittoffi_transaction internal constructor(internal val state: com.talveno.dittoffi.TransactionState) : CPointed()

class dittoffi_differ internal constructor() : CPointed() {
    @Volatile internal var previous: List<Map<String, Any?>> = emptyList()
}

class dittoffi_sync_subscription internal constructor(internal val state: com.talveno.dittoffi.SubscriptionState) : CPointed()

class dittoffi_authentication_status internal constructor(internal val authenticated: Boolean, internal val userId: String?) : CPointed()

class dittoffi_connection_request internal constructor(internal val peer: com.talveno.dittoffi.Instance) : CPointed() {
    @Volatile internal var authorization: com.talveno.dittoffi.dittoffi_connection_request_authorization? = null
}

class AttachmentHandle internal constructor(internal val file: java.io.File) : CPointed()

class CLoginProvider internal constructor(internal val state: com.talveno.dittoffi.LoginProviderState) : CPointed()

class DiskUsageObserver internal constructor(internal val release: () -> Unit) : CPointed()

class CDocument internal constructor() : CPointed()

typealias slice_ref_uint8 = com.talveno.dittoffi.DynamicArray<com.talveno.kotlinx.cinterop.UByteVarOf<UByte>>

typealias Inbound = com.talveno.dittoffi.Inbound

typealias dittoffi_result_dittoffi_query_result_ptr = com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr

typealias dittoffi_result_dittoffi_transaction_completion_action =
    com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_completion_action

class TransportHandle_BlePlatformEvent internal constructor(internal val host: com.talveno.dittoffi.BleHost) : CPointed()

typealias uint8_16_array_t = com.talveno.dittoffi.UByteArray16

class TransportHandle_WifiAwarePlatformEvent internal constructor(internal val host: com.talveno.dittoffi.WifiAwareHost) : CPointed()

/** The Wi-Fi Aware events the bindings name in the jvm package. */
object jvm {
    private val CPointer<TransportHandle_WifiAwarePlatformEvent>.host get() = (target as TransportHandle_WifiAwarePlatformEvent).host

    fun ditto_wifi_aware_server_go_online_request(h: CPointer<TransportHandle_WifiAwarePlatformEvent>) {
        h.host.log("server go online")
        h.host.startAdvertising()
    }

    fun ditto_wifi_aware_server_go_offline_request(h: CPointer<TransportHandle_WifiAwarePlatformEvent>) = h.host.log("server go offline")

    fun ditto_wifi_aware_client_go_offline_request(h: CPointer<TransportHandle_WifiAwarePlatformEvent>) = h.host.log("client go offline")

    fun ditto_wifi_aware_server_network_scope_id_added(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, scopeId: UInt) = h.host.log("scope id added $scopeId")

    fun ditto_wifi_aware_server_network_scope_id_removed(h: CPointer<TransportHandle_WifiAwarePlatformEvent>, scopeId: UInt) = h.host.log("scope id removed $scopeId")
}
