// Stand-in for the native core's data streams: the types the project passes around by value.
package com.talveno.dittoffi

import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.dittoffi.jvm.CDitto

class Endpoint internal constructor(internal val ditto: CDitto?) : CStructVar() {
    constructor() : this(null)
}

class Acceptor internal constructor(internal val topic: String, internal val reliability: Reliability) : CStructVar()

class StreamCandidate internal constructor(internal val peer: String, internal val topic: String, internal val arguments: ByteArray?) : CStructVar()

class Stream internal constructor(internal val peer: String, internal val topic: String) : CStructVar() {
    constructor() : this("", "")
}

class Inbound internal constructor(internal val payload: ByteArray) : CStructVar()

class ConnectionResult_Layout internal constructor(internal val candidate: StreamCandidate?, internal val message: String) : CStructVar()

class BindResult internal constructor(internal val acceptor: Acceptor?, internal val message: String)

class Topic internal constructor(internal val name: String)

class PeerPubkey internal constructor(internal val key: String)

class Bytes internal constructor(internal val bytes: ByteArray)

class ConnectionHandle internal constructor() : CStructVar()

class OpenResult internal constructor(val _0: Boolean, val _1: Stream) : CStructVar()

class SendHandle internal constructor(@Volatile internal var status: SendStatus) : CPointed()

class VirtualPtr__Erased_ptr_ISendHandleVTable internal constructor(internal val handle: SendHandle) : CStructVar()

class ArcDynFn1_void_StreamCandidate(
    val context: Ctx,
    val call: CPointer<CFunction<(CPointer<out CPointed>, CValue<StreamCandidate>) -> Unit>>,
    val release: FreeFn,
    val retain: FreeFn,
) : CStructVar() {
    companion object {
        fun cValue(
            context: Ctx,
            call: CPointer<CFunction<(CPointer<out CPointed>, CValue<StreamCandidate>) -> Unit>>,
            release: FreeFn,
            retain: FreeFn,
        ) = CValue(ArcDynFn1_void_StreamCandidate(context, call, release, retain))
    }
}

internal fun pending(): Nothing = throw UnsupportedOperationException("not provided by the core stand-in yet")

fun dittoffi_get_preview_datastreams(ditto: CPointer<CDitto>): CValue<Endpoint> = CValue(Endpoint(ditto.target as CDitto))

fun dittoffi_endpoint_release(@Suppress("UNUSED_PARAMETER") endpoint: CValue<Endpoint>) = Unit

fun dittoffi_endpoint_bind_topic(endpoint: CPointer<Endpoint>, topic: Slice, reliability: Reliability, callback: CValue<ArcDynFn1_void_StreamCandidate>): BindResult = pending()

fun dittoffi_bind_result_is_ok(result: BindResult): Boolean = result.acceptor != null

fun dittoffi_bind_result_to_cstr(result: BindResult): CPointer<UByteVarOf<UByte>> = CPointer(UByteVarOf<UByte>(result.message.encodeToByteArray()))

fun dittoffi_bind_result_unwrap(result: BindResult): CValue<Acceptor> = CValue(result.acceptor!!)

fun dittoffi_acceptor_topic(acceptor: CValue<Acceptor>): Topic = Topic(acceptor.value.topic)

fun dittoffi_acceptor_reliability(acceptor: CPointer<Acceptor>): Reliability = (acceptor.target as Acceptor).reliability

fun dittoffi_acceptor_release(acceptor: CValue<Acceptor>): Unit = pending()

fun dittoffi_topic_as_str(topic: Topic): Slice = slice(topic.name.encodeToByteArray())

fun dittoffi_endpoint_connect(
    endpoint: CPointer<Endpoint>,
    peer: Slice,
    topic: Slice,
    reliability: Reliability,
    requestCompression: Boolean,
    timeoutMs: UInt,
    arguments: Bytes?,
    callback: CValue<BoxDynFnMut1_void_ConnectionResult_Layout>,
): CValue<ConnectionHandle> = pending()

fun dittoffi_connection_handle_cancel(handle: CPointer<ConnectionHandle>): Unit = pending()

fun dittoffi_connection_result_is_ok(result: CValue<ConnectionResult_Layout>): Boolean = result.value.candidate != null

fun dittoffi_connection_result_unwrap(result: CValue<ConnectionResult_Layout>): CValue<StreamCandidate> = CValue(result.value.candidate!!)

fun dittoffi_connection_result_to_cstr(result: CValue<ConnectionResult_Layout>): CPointer<UByteVarOf<UByte>> =
    CPointer(UByteVarOf<UByte>(result.value.message.encodeToByteArray()))

fun dittoffi_stream_candidate_peer_pubkey(candidate: CValue<StreamCandidate>): PeerPubkey = PeerPubkey(candidate.value.peer)

fun dittoffi_stream_candidate_arguments(candidate: CValue<StreamCandidate>): Bytes? = candidate.value.arguments?.let(::Bytes)

fun dittoffi_stream_candidate_release(candidate: CValue<StreamCandidate>): Unit = pending()

fun dittoffi_stream_candidate_topic(candidate: CPointer<StreamCandidate>): Topic = Topic((candidate.target as StreamCandidate).topic)

fun dittoffi_stream_candidate_open_write_only(candidate: CPointer<StreamCandidate>, arguments: Bytes?): CValue<OpenResult> = pending()

fun dittoffi_stream_candidate_open(candidate: CPointer<StreamCandidate>, inbound: CValue<BoxDynFnMut1_void_Inbound>, arguments: Bytes?): CValue<OpenResult> =
    pending()

fun dittoffi_peer_pubkey_to_cstr(key: PeerPubkey): Slice = slice(key.key.encodeToByteArray())

fun dittoffi_peer_pubkey_delete(@Suppress("UNUSED_PARAMETER") key: PeerPubkey) = Unit

fun dittoffi_bytes_copied_from_slice(bytes: Slice): Bytes = Bytes(bytes.toByteArray())

fun dittoffi_bytes_as_slice(bytes: Bytes): Slice = slice(bytes.bytes)

fun dittoffi_bytes_drop(@Suppress("UNUSED_PARAMETER") bytes: Bytes) = Unit

fun dittoffi_stream_send_slice(stream: CPointer<Stream>, payload: Slice): CValue<VirtualPtr__Erased_ptr_ISendHandleVTable> = pending()

fun dittoffi_stream_peer_pubkey(stream: CValue<Stream>): PeerPubkey = PeerPubkey(stream.value.peer)

fun dittoffi_stream_topic(stream: CValue<Stream>): Topic = Topic(stream.value.topic)

fun dittoffi_stream_max_send_size(@Suppress("UNUSED_PARAMETER") stream: CValue<Stream>): Long = 64L * 1024

fun dittoffi_stream_release(stream: CValue<Stream>): Unit = pending()

fun dittoffi_stream_add_on_close(stream: CValue<Stream>, callback: CValue<BoxDynFnMut1_void_StreamStatus>): Unit = pending()

fun dittoffi_send_handle_poll(handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>): SendStatus =
    (handle.target as VirtualPtr__Erased_ptr_ISendHandleVTable).handle.status

fun dittoffi_send_handle_cancel(handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>): Unit = pending()

fun dittoffi_send_handle_set_on_change(
    handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>,
    callback: CValue<BoxDynFnMut1_void_SendStatus>,
    callImmediately: Boolean,
): Unit = pending()

fun dittoffi_send_handle_release(@Suppress("UNUSED_PARAMETER") handle: CValue<VirtualPtr__Erased_ptr_ISendHandleVTable>) = Unit

fun dittoffi_inbound_payload(inbound: CValue<Inbound>): Bytes = Bytes(inbound.value.payload)

fun dittoffi_inbound_release(@Suppress("UNUSED_PARAMETER") inbound: CValue<Inbound>) = Unit
