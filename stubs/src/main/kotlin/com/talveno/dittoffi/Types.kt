// Stand-in for the native core's binding types: enums, result structs and callback wrappers.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.dittoffi_authentication_status
import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.dittoffi.jvm.dittoffi_error
import com.talveno.dittoffi.jvm.dittoffi_panic
import com.talveno.dittoffi.jvm.dittoffi_query_result
import com.talveno.dittoffi.jvm.dittoffi_transaction
import com.talveno.dittoffi.jvm.AttachmentHandle
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf

typealias Ctx = CPointer<out CPointed>
typealias FreeFn = CPointer<CFunction<(CPointer<out CPointed>) -> Unit>>

enum class Language { Java, Kotlin }

enum class Platform { Linux, Mac, Windows, Android }

enum class TransportConfigMode { PlatformIndependent }

enum class LicenseVerificationResult { LicenseOk, LicenseExpired, VerificationFailed, UnsupportedFutureVersion }

enum class CLogLevel { Error, Warning, Info, Debug, Verbose }

enum class dittoffi_error_code {
    Base64Invalid, Internal, IoAlreadyExists, IoNotFound, IoOperationFailed, IoPermissionDenied,
    JsFloatingStoreOperation, LockedDittoWorkingDirectory, Crdt, DqlInvalidQueryArgs, DqlQueryCompilation,
    DqlUnsupported, DqlEmbeddedStoreError, StoreDatabase, StoreDocumentNotFound, StoreQuery,
    StoreTransactionReadOnly, ValidationInvalidCbor, ValidationInvalidJson, ValidationInvalidDittoConfig,
    ValidationNotAMap, ValidationSizeLimitExceeded, ValidationDepthLimitExceeded, Unknown, Unsupported,
    ActivationLicenseTokenExpired, ActivationLicenseUnsupportedFutureVersion, ActivationNotActivated,
    AuthenticationExpirationHandlerMissing,
}

enum class Base64PaddingMode { Padded, Unpadded }

enum class AttachmentFileOperation { Copy, Move }

enum class FsComponent { Root }

enum class DittoCrdtType(val value: Int) { Attachment(3) }

enum class ConditionSource { Bluetooth, Tcp, Awdl, Mdns, WifiAware }

enum class TransportCondition {
    Unknown, Ok, GenericFailure, AppInBackground, MdnsFailure, TcpListenFailure, NoBleCentralPermission,
    NoBlePeripheralPermission, CannotEstablishConnection, BleDisabled, NoBleHardware, WifiDisabled,
    TemporarilyUnavailable,
}

enum class Reliability { Reliable, Unreliable }

enum class StreamStatus { Open, ClosedByRemote, ClosedByLocal }

enum class SendStatus { Unknown, Pending, Sent, Failed, Cancelled }

enum class dittoffi_transaction_completion_action { Commit, Rollback }

enum class dittoffi_connection_type { Bluetooth, AccessPoint, P2PWiFi, WebSocket, Multicast }

enum class dittoffi_connection_request_authorization { Allow, Deny }

/** A result with only an error. */
class ErrorResult(var error: CPointer<dittoffi_error>? = null) : CStructVar()

/** A result with an error or a value. */
class FfiResult<T>(var error: CPointer<dittoffi_error>?, var success: T) : CStructVar()

class dittoffi_result_uint64(var error: CPointer<dittoffi_error>? = null, var success: ULong = 0uL) : CStructVar()

class dittoffi_result_dittoffi_query_result_ptr(
    var error: CPointer<dittoffi_error>? = null,
    var success: CPointer<dittoffi_query_result>? = null,
) : CStructVar()

class dittoffi_result_dittoffi_transaction_ptr(
    var error: CPointer<dittoffi_error>? = null,
    var success: CPointer<dittoffi_transaction>? = null,
) : CStructVar()

class dittoffi_result_dittoffi_transaction_completion_action(
    var error: CPointer<dittoffi_error>? = null,
    var success: dittoffi_transaction_completion_action = dittoffi_transaction_completion_action.Rollback,
) : CStructVar()

class CAttachment : CStructVar() {
    var id: DynamicArray<UByteVarOf<UByte>> = DynamicArray()
    var len: ULong = 0uL
    lateinit var handle: CPointer<AttachmentHandle>
}

class AttachmentResolveResult(var status_code: Int, var cancel_token: Long) : CStructVar()

class dittoffi_store_begin_transaction_options(
    val is_read_only: Boolean,
    val hint: CPointer<ByteVarOf<Byte>>?,
) : CStructVar() {
    companion object {
        fun cValue(isReadOnly: Boolean, hint: CPointer<ByteVarOf<Byte>>?) =
            CValue(dittoffi_store_begin_transaction_options(isReadOnly, hint))
    }
}

/** A boxed callback: called for each value, freed once when dropped. */
open class BoxDynFn<A>(
    val context: Ctx,
    val kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, A) -> Any?>>,
    val freeFunction: FreeFn,
) : CStructVar() {
    private var freed = false

    @Suppress("UNCHECKED_CAST")
    fun call(value: A) {
        ((kotlinFunction.target as CFunction<*>).function as (CPointer<out CPointed>, A) -> Any?)(context, value)
    }

    @Suppress("UNCHECKED_CAST")
    fun free() {
        synchronized(this) {
            if (freed) return
            freed = true
        }
        ((freeFunction.target as CFunction<*>).function as (CPointer<out CPointed>) -> Unit)(context)
    }

    /** Calls once, then frees. */
    fun complete(value: A) {
        try {
            call(value)
        } finally {
            free()
        }
    }
}

class BoxDynFnMut1_void_dittoffi_panic_ptr(c: Ctx, f: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>, r: FreeFn) :
    BoxDynFn<CPointer<dittoffi_panic>>(c, f, r) {
    companion object {
        fun cValue(context: Ctx, kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_panic>) -> Unit>>, freeFunction: FreeFn) =
            CValue(BoxDynFnMut1_void_dittoffi_panic_ptr(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_dittoffi_authentication_status_ptr(
    c: Ctx,
    f: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_authentication_status>) -> Unit>>,
    r: FreeFn,
) : BoxDynFn<CPointer<dittoffi_authentication_status>>(c, f, r) {
    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_authentication_status>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut1_void_dittoffi_authentication_status_ptr(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_dittoffi_result_uint64(c: Ctx, f: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>>, r: FreeFn) :
    BoxDynFn<CValue<dittoffi_result_uint64>>(c, f, r) {
    companion object {
        fun cValue(context: Ctx, kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_uint64>) -> Unit>>, freeFunction: FreeFn) =
            CValue(BoxDynFnMut1_void_dittoffi_result_uint64(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr(
    c: Ctx,
    f: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_query_result_ptr>) -> Unit>>,
    r: FreeFn,
) : BoxDynFn<CValue<dittoffi_result_dittoffi_query_result_ptr>>(c, f, r) {
    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_query_result_ptr>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut1_void_dittoffi_result_dittoffi_query_result_ptr(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr(
    c: Ctx,
    f: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>) -> Unit>>,
    r: FreeFn,
) : BoxDynFn<CValue<dittoffi_result_dittoffi_transaction_ptr>>(c, f, r) {
    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action(
    c: Ctx,
    f: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_completion_action>) -> Unit>>,
    r: FreeFn,
) : BoxDynFn<CValue<dittoffi_result_dittoffi_transaction_completion_action>>(c, f, r) {
    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_completion_action>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_completion_action(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_SendStatus(c: Ctx, f: CPointer<CFunction<(CPointer<out CPointed>, SendStatus) -> Unit>>, r: FreeFn) :
    BoxDynFn<SendStatus>(c, f, r) {
    companion object {
        fun cValue(context: Ctx, kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, SendStatus) -> Unit>>, freeFunction: FreeFn) =
            CValue(BoxDynFnMut1_void_SendStatus(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_StreamStatus(c: Ctx, f: CPointer<CFunction<(CPointer<out CPointed>, StreamStatus) -> Unit>>, r: FreeFn) :
    BoxDynFn<StreamStatus>(c, f, r) {
    companion object {
        fun cValue(context: Ctx, kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, StreamStatus) -> Unit>>, freeFunction: FreeFn) =
            CValue(BoxDynFnMut1_void_StreamStatus(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_Inbound(c: Ctx, f: CPointer<CFunction<(CPointer<out CPointed>, CValue<Inbound>) -> Any>>, r: FreeFn) :
    BoxDynFn<CValue<Inbound>>(c, f, r) {
    companion object {
        fun cValue(context: Ctx, kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<Inbound>) -> Any>>, freeFunction: FreeFn) =
            CValue(BoxDynFnMut1_void_Inbound(context, kotlinFunction, freeFunction))
    }
}

class BoxDynFnMut1_void_ConnectionResult_Layout(
    c: Ctx,
    f: CPointer<CFunction<(CPointer<out CPointed>, CValue<ConnectionResult_Layout>) -> Unit>>,
    r: FreeFn,
) : BoxDynFn<CValue<ConnectionResult_Layout>>(c, f, r) {
    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CValue<ConnectionResult_Layout>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut1_void_ConnectionResult_Layout(context, kotlinFunction, freeFunction))
    }
}

/** Boxed store-observer callback: a query result and the token that asks for the next one. */
class BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void(
    val context: Ctx,
    val kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_query_result>, CValue<ArcDynFn0_void>) -> Unit>>,
    val freeFunction: FreeFn,
) : CStructVar() {
    @Suppress("UNCHECKED_CAST")
    fun call(result: CPointer<dittoffi_query_result>, signal: CValue<ArcDynFn0_void>) {
        ((kotlinFunction.target as CFunction<*>).function as (CPointer<out CPointed>, CPointer<dittoffi_query_result>, CValue<ArcDynFn0_void>) -> Unit)(
            context, result, signal,
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun free() {
        ((freeFunction.target as CFunction<*>).function as (CPointer<out CPointed>) -> Unit)(context)
    }

    companion object {
        fun cValue(
            context: Ctx,
            kotlinFunction: CPointer<CFunction<(CPointer<out CPointed>, CPointer<dittoffi_query_result>, CValue<ArcDynFn0_void>) -> Unit>>,
            freeFunction: FreeFn,
        ) = CValue(BoxDynFnMut2_void_dittoffi_query_result_ptr_ArcDynFn0_void(context, kotlinFunction, freeFunction))
    }
}

/** A core-owned token handed to Kotlin: `call` runs it, `release` drops it. */
class ArcDynFn0_void internal constructor(internal val action: () -> Unit) : CStructVar()

fun call(signal: CValue<ArcDynFn0_void>) = signal.value.action()

fun release(@Suppress("UNUSED_PARAMETER") signal: CValue<ArcDynFn0_void>) = Unit

@JvmName("releaseExt")
fun CValue<ArcDynFn0_void>.release() = release(this)

/** The connection-request handler's table: retain/release of its context and the request callback. */
class FfiConnectionRequestHandlerVTable(
    val release_vptr: CPointer<CFunction<(CPointer<Erased>) -> Unit>>,
    val retain_vptr: CPointer<CFunction<(CPointer<Erased>) -> CPointer<Erased>>>,
    val on_connecting: CPointer<CFunction<(CPointer<Erased>, CPointer<dittoffi_connection_request>) -> Unit>>,
) : CStructVar() {
    companion object {
        fun cValue(
            release_vptr: CPointer<CFunction<(CPointer<Erased>) -> Unit>>,
            retain_vptr: CPointer<CFunction<(CPointer<Erased>) -> CPointer<Erased>>>,
            on_connecting: CPointer<CFunction<(CPointer<Erased>, CPointer<dittoffi_connection_request>) -> Unit>>,
        ) = CValue(FfiConnectionRequestHandlerVTable(release_vptr, retain_vptr, on_connecting))
    }
}

class Erased : CPointed()

class VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable(
    val ptr: CPointer<Erased>,
    val vtable: CValue<FfiConnectionRequestHandlerVTable>,
) : CStructVar() {
    companion object {
        fun cValue(ptr: CPointer<Erased>, vtable: CValue<FfiConnectionRequestHandlerVTable>) =
            CValue(VirtualPtr__Erased_ptr_FfiConnectionRequestHandlerVTable(ptr, vtable))
    }
}
