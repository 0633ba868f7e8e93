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

fun dittoffi_sync_register_subscription_throws(ditto: CPointer<CDitto>, query: String, arguments: Slice?): CValue<FfiResult<CPointer<dittoffi_sync_subscription>?>> =
    pending()

fun dittoffi_sync_subscriptions(ditto: CPointer<CDitto>): CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_sync_subscription>>>> = pending()

fun dittoffi_sync_subscriptions_free_sparse(subscriptions: CValue<DynamicArray<CPointerVarOf<CPointer<dittoffi_sync_subscription>>>>) = Unit

fun dittoffi_sync_subscription_id(subscription: CPointer<dittoffi_sync_subscription>): Slice = pending()

fun dittoffi_sync_subscription_query_string(subscription: CPointer<dittoffi_sync_subscription>): CStr = pending()

fun dittoffi_sync_subscription_query_arguments_cbor(subscription: CPointer<dittoffi_sync_subscription>): Slice? = pending()

fun dittoffi_sync_subscription_query_arguments_json(subscription: CPointer<dittoffi_sync_subscription>): Slice? = pending()

fun dittoffi_sync_subscription_is_cancelled(subscription: CPointer<dittoffi_sync_subscription>): Boolean = pending()

fun dittoffi_sync_subscription_cancel(subscription: CPointer<dittoffi_sync_subscription>): Unit = pending()

fun dittoffi_sync_subscription_free(subscription: CPointer<dittoffi_sync_subscription>) = Unit

fun ditto_presence_v3(ditto: CPointer<CDitto>): CStr = pending()

fun ditto_register_presence_callback_v3(
    ditto: CPointer<CDitto>,
    context: CPointer<out CPointed>?,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>?,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CPointer<ByteVarOf<Byte>>) -> Unit>>?,
): Unit = pending()

fun ditto_clear_presence_v3_callback(ditto: CPointer<CDitto>): Unit = pending()

fun dittoffi_presence_peer_metadata_json(ditto: CPointer<CDitto>): Slice = pending()

fun dittoffi_presence_try_set_peer_metadata_json(ditto: CPointer<CDitto>, json: Slice): CValue<ErrorResult> = pending()

fun dittoffi_presence_set_connection_request_handler(
    ditto: CPointer<CDitto>,
    handler: CValue<VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable>?,
): Unit = pending()

fun dittoffi_connection_request_peer_key_string(request: CPointer<dittoffi_connection_request>): CStr = pending()

fun dittoffi_connection_request_peer_metadata_json(request: CPointer<dittoffi_connection_request>): Slice = pending()

fun dittoffi_connection_request_identity_service_metadata_json(request: CPointer<dittoffi_connection_request>): Slice = pending()

fun dittoffi_connection_request_connection_type(request: CPointer<dittoffi_connection_request>): dittoffi_connection_type = pending()

fun dittoffi_connection_request_authorize(request: CPointer<dittoffi_connection_request>, authorization: dittoffi_connection_request_authorization): Unit =
    pending()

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

fun ditto_disk_usage(ditto: CPointer<CDitto>, component: FsComponent): Slice = pending()

fun ditto_register_disk_usage_callback(
    ditto: CPointer<CDitto>,
    component: FsComponent,
    context: CPointer<out CPointed>,
    retain: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    release: CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>,
    callback: CPointer<CFunction<(CPointer<out CPointed>?, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Any>>,
): CPointer<DiskUsageObserver> = pending()

fun ditto_release_disk_usage_callback(observer: CPointer<DiskUsageObserver>): Unit = pending()

fun ditto_small_peer_info_get_is_enabled(ditto: CPointer<CDitto>): Boolean = pending()

fun ditto_small_peer_info_set_enabled(ditto: CPointer<CDitto>, enabled: Boolean): Unit = pending()

fun ditto_small_peer_info_get_metadata(ditto: CPointer<CDitto>): CStr = pending()

fun ditto_small_peer_info_set_metadata(ditto: CPointer<CDitto>, json: String): Int = pending()
