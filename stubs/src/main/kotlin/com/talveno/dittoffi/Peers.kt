// Stand-in for the native core's sync subscriptions, presence, connection requests, authentication,
// transport conditions, disk usage and small peer info.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.CLoginProvider
import com.talveno.dittoffi.jvm.DiskUsageObserver
import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.dittoffi.jvm.dittoffi_sync_subscription
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CPointerVarOf
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf

/** A sync subscription: kept and listed until cancelled. Documents are not replicated. */
class SubscriptionState internal constructor(internal val query: String, internal val argumentsCbor: ByteArray?) {
    internal val id = java.util.UUID.randomUUID().toString().encodeToByteArray()
    @Volatile internal var cancelled = false
}

fun dittoffi_sync_register_subscription_throws(ditto: CPointer<CDitto>, query: String, arguments: Slice?): CValue<FfiResult<CPointer<dittoffi_sync_subscription>?>> {
    val instance = ditto.instance
    val cbor = arguments?.toByteArray()
    return try {
        instance.store.collectionOf(query, cbor?.takeIf { it.isNotEmpty() }?.let(::decodeArguments) ?: emptyMap<String, Any?>())
        val subscription = SubscriptionState(query, cbor)
        instance.subscriptions += subscription
        CValue(FfiResult(null, CPointer(dittoffi_sync_subscription(subscription))))
    } catch (e: StoreError) {
        CValue(FfiResult(ffiError(e.code, e.message!!), null))
    }
}

fun dittoffi_sync_subscriptions(ditto: CPointer<CDitto>): CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_sync_subscription>>>> {
    val pointers = ditto.instance.subscriptions.map { CPointer<dittoffi_sync_subscription>(dittoffi_sync_subscription(it)) }
    return CValue(DynamicArray(CPointer(pointers.toTypedArray<Any?>()), pointers.size))
}

/**
 * This function does nothing in this stub, and neither do the free functions for a single
 * subscription, a connection request or an authentication status, while in the core they release
 * the native object behind the pointer.
 */
fun dittoffi_sync_subscriptions_free_sparse(subscriptions: CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_sync_subscription>>>>) = Unit

private val CPointer<dittoffi_sync_subscription>.subscription get() = (target as dittoffi_sync_subscription).state

fun dittoffi_sync_subscription_id(subscription: CPointer<dittoffi_sync_subscription>): Slice = slice(subscription.subscription.id)

fun dittoffi_sync_subscription_query_string(subscription: CPointer<dittoffi_sync_subscription>): CStr = cString(subscription.subscription.query)

fun dittoffi_sync_subscription_query_arguments_cbor(subscription: CPointer<dittoffi_sync_subscription>): Slice? =
    subscription.subscription.argumentsCbor?.let(::slice)

fun dittoffi_sync_subscription_query_arguments_json(subscription: CPointer<dittoffi_sync_subscription>): Slice? =
    subscription.subscription.argumentsCbor?.let { slice(toJson(decodeArguments(it)).toString().encodeToByteArray()) }

fun dittoffi_sync_subscription_is_cancelled(subscription: CPointer<dittoffi_sync_subscription>): Boolean = subscription.subscription.cancelled

fun dittoffi_sync_subscription_cancel(subscription: CPointer<dittoffi_sync_subscription>) {
    val state = subscription.subscription
    state.cancelled = true
    PeerNetwork.instances.forEach { it.subscriptions.remove(state) }
}

fun dittoffi_sync_subscription_free(subscription: CPointer<dittoffi_sync_subscription>) = Unit

fun ditto_presence_v3(ditto: CPointer<CDitto>): CStr = cString(PeerNetwork.graph(ditto.instance))

fun ditto_register_presence_callback_v3(
    ditto: CPointer<CDitto>,
    context: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
) {
    ditto_clear_presence_v3_callback(ditto)
    if (context == null || retain == null || release == null || callback == null) return
    val instance = ditto.instance
    retain.fn(context)
    instance.presenceListener = { json -> callback.fn(context, cString(json)) }
    instance.presenceRelease = { release.fn(context) }
}

fun ditto_clear_presence_v3_callback(ditto: CPointer<CDitto>) {
    val instance = ditto.instance
    instance.presenceRelease?.invoke()
    instance.presenceListener = null
    instance.presenceRelease = null
}

fun dittoffi_presence_peer_metadata_json(ditto: CPointer<CDitto>): Slice = slice(ditto.instance.peerMetadataJson.encodeToByteArray())

/** Peer metadata: a JSON object of at most 4 KiB, seen by the connected peers. */
fun dittoffi_presence_try_set_peer_metadata_json(ditto: CPointer<CDitto>, json: Slice): CValue<ErrorResult> {
    val bytes = json.toByteArray()
    val element = try {
        parseJson(bytes.decodeToString())
    } catch (e: IllegalArgumentException) {
        return CValue(ErrorResult(ffiError(dittoffi_error_code.ValidationInvalidJson, "peer metadata is not JSON: ${e.message}")))
    }
    if (element !is kotlinx.serialization.json.JsonObject) return CValue(ErrorResult(ffiError(dittoffi_error_code.ValidationNotAMap, "peer metadata must be an object")))
    if (bytes.size > 4096) return CValue(ErrorResult(ffiError(dittoffi_error_code.ValidationSizeLimitExceeded, "peer metadata exceeds 4096 bytes")))
    ditto.instance.peerMetadataJson = element.toString()
    PeerNetwork.presenceChanged(ditto.instance)
    return CValue(ErrorResult())
}

fun dittoffi_presence_set_connection_request_handler(
    ditto: CPointer<CDitto>,
    handler: CValue<VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable>?,
) {
    val instance = ditto.instance
    val old = instance.connectionHandler
    instance.connectionHandler = handler?.value
    old?.let { it.vtable.value.release_vptr.fn(it.ptr) }
}

private val CPointer<dittoffi_connection_request>.request get() = target as dittoffi_connection_request

fun dittoffi_connection_request_peer_key_string(request: CPointer<dittoffi_connection_request>): CStr = cString(request.request.peer.peerKey)

fun dittoffi_connection_request_peer_metadata_json(request: CPointer<dittoffi_connection_request>): Slice =
    slice(request.request.peer.peerMetadataJson.encodeToByteArray())

/**
 * Always an empty object in this stub, whatever the peer, while the core passes on the metadata
 * the peer's identity service gave it.
 */
fun dittoffi_connection_request_identity_service_metadata_json(request: CPointer<dittoffi_connection_request>): Slice = slice("{}".encodeToByteArray())

/**
 * Fixed at AccessPoint here, while the core reports the transport the request came over.
 */
fun dittoffi_connection_request_connection_type(request: CPointer<dittoffi_connection_request>): dittoffi_connection_type = dittoffi_connection_type.AccessPoint

fun dittoffi_connection_request_authorize(request: CPointer<dittoffi_connection_request>, authorization: dittoffi_connection_request_authorization) {
    request.request.authorization = authorization
}

fun dittoffi_connection_request_free(request: CPointer<dittoffi_connection_request>) = Unit

fun dittoffi_DITTO_DEVELOPMENT_PROVIDER(): CStr = cString("__ditto_dev_provider")

fun ditto_auth_client_is_web_valid(ditto: CPointer<CDitto>): Int = if (ditto.instance.userId != null) 1 else 0

fun ditto_auth_client_user_id(ditto: CPointer<CDitto>): CStr? = ditto.instance.userId?.let(::cString)

/** The sign-in service's stand-in: no network; a non-empty token signs in, its user id is provider/token. */
fun dittoffi_auth_client_login_with_token_v2(ditto: CPointer<CDitto>, token: String, provider: String): CValue<FfiResult<CStr?>> {
    val instance = ditto.instance
    if (token.isEmpty()) {
        return CValue(FfiResult(ffiError(dittoffi_error_code.Unknown, "authentication failed: the token is empty"), null))
    }
    instance.userId = "$provider/$token"
    instance.activated = true
    notifyAuthStatus(instance)
    return CValue(FfiResult(null, cString("""{"user_id":"${instance.userId}","provider":"$provider"}""")))
}

fun ditto_auth_client_logout(ditto: CPointer<CDitto>) {
    val instance = ditto.instance
    instance.userId = null
    instance.activated = false
    instance.syncActive = false
    notifyAuthStatus(instance)
}

private fun notifyAuthStatus(instance: Instance) {
    val handler = instance.authHandler ?: return
    val status = dittoffi_authentication_status(instance.userId != null, instance.userId)
    deliver { handler.call(CPointer(status)) }
}

class LoginProviderState(val context: CPointer<out CPointed>, val release: () -> Unit, val expiring: (UInt) -> Unit)

fun ditto_auth_client_make_login_provider(
    context: CPointer<out CPointed>,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, UInt) -> Unit>>,
): CPointer<CLoginProvider> {
    retain.fn(context)
    return CPointer(CLoginProvider(LoginProviderState(context, { release.fn(context) }, { callback.fn(context, it) })))
}

/** A provider set on a signed-out instance is told at once that authentication is required (0 s left). */
fun ditto_auth_set_login_provider(ditto: CPointer<CDitto>, provider: CPointer<CLoginProvider>?) {
    val instance = ditto.instance
    val state = provider?.let { (it.target as CLoginProvider).state }
    instance.loginProvider = state
    if (state != null && instance.userId == null) deliver { state.expiring(0u) }
}

fun ditto_auth_login_provider_free(provider: CPointer<CLoginProvider>) = (provider.target as CLoginProvider).state.release()

fun dittoffi_ditto_set_authentication_status_handler(ditto: CPointer<CDitto>, handler: CValue<BoxDynFnMut1_void_dittoffi_authentication_status_ptr>) {
    val instance = ditto.instance
    instance.authHandler?.free()
    instance.authHandler = handler.value
}

fun dittoffi_authentication_status_is_authenticated(status: CPointer<dittoffi_authentication_status>): Boolean =
    (status.target as dittoffi_authentication_status).authenticated

fun dittoffi_authentication_status_user_id(status: CPointer<dittoffi_authentication_status>): CStr? =
    (status.target as dittoffi_authentication_status).userId?.let(::cString)

fun dittoffi_authentication_status_free(status: CPointer<dittoffi_authentication_status>) = Unit

fun ditto_register_transport_condition_changed_callback(
    ditto: CPointer<CDitto>,
    context: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, ConditionSource, TransportCondition) -> Unit>>?,
) {
    val instance = ditto.instance
    synchronized(instance) {
        instance.conditionRelease?.invoke()
        instance.conditionListener = null
        instance.conditionRelease = null
        if (context != null && retain != null && release != null && callback != null) {
            retain.fn(context)
            instance.conditionListener = { source, condition -> callback.fn(context, source, condition) }
            instance.conditionRelease = { release.fn(context) }
        }
    }
}

private fun diskUsageOf(file: java.io.File): Map<String, Any?> =
    if (file.isDirectory) {
        val children = file.listFiles().orEmpty().sortedBy { it.name }.map(::diskUsageOf)
        mapOf("fs_type" to "Directory", "path" to file.path, "size_in_bytes" to children.sumOf { it["size_in_bytes"] as Long }, "children" to children)
    } else {
        mapOf("fs_type" to "File", "path" to file.path, "size_in_bytes" to file.length(), "children" to null)
    }

/** Walks the persistence directory: the sizes are the files' real sizes. */
fun ditto_disk_usage(ditto: CPointer<CDitto>, component: FsComponent): Slice = slice(CoreCbor.encode(diskUsageOf(ditto.instance.directory)))

/** Reports the disk usage at once and again whenever the instance writes a file (an attachment). */
fun ditto_register_disk_usage_callback(
    ditto: CPointer<CDitto>,
    component: FsComponent,
    context: CPointer<out CPointed>,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Any>>,
): CPointer<DiskUsageObserver> {
    val instance = ditto.instance
    retain.fn(context)
    val report = { deliver { callback.fn(context, ditto_disk_usage(ditto, component)) } }
    instance.diskUsageObservers += report
    report()
    return CPointer(DiskUsageObserver { instance.diskUsageObservers.remove(report); release.fn(context) })
}

fun ditto_release_disk_usage_callback(observer: CPointer<DiskUsageObserver>) = (observer.target as DiskUsageObserver).release()

fun ditto_small_peer_info_get_is_enabled(ditto: CPointer<CDitto>): Boolean = ditto.instance.smallPeerInfoEnabled

fun ditto_small_peer_info_set_enabled(ditto: CPointer<CDitto>, enabled: Boolean) {
    ditto.instance.smallPeerInfoEnabled = enabled
}

fun ditto_small_peer_info_get_metadata(ditto: CPointer<CDitto>): CStr = cString(ditto.instance.smallPeerInfoMetadata)

private fun depthOf(element: kotlinx.serialization.json.JsonElement): Int = when (element) {
    is kotlinx.serialization.json.JsonObject -> 1 + (element.values.maxOfOrNull(::depthOf) ?: 0)
    is kotlinx.serialization.json.JsonArray -> 1 + (element.maxOfOrNull(::depthOf) ?: 0)
    else -> 0
}

/** 0 kept; 1 over 128 KiB; 2 deeper than 64 levels; 3 not a JSON object. */
fun ditto_small_peer_info_set_metadata(ditto: CPointer<CDitto>, json: String): Int {
    if (json.encodeToByteArray().size > 128 * 1024) return 1
    val element = try {
        parseJson(json)
    } catch (e: IllegalArgumentException) {
        return 3
    }
    if (element !is kotlinx.serialization.json.JsonObject) return 3
    if (depthOf(element) > 64) return 2
    ditto.instance.smallPeerInfoMetadata = element.toString()
    return 0
}
