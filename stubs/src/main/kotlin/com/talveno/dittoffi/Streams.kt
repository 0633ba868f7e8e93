// Stand-in for the native core's data streams: the types the project passes around by value.
package com.talveno.dittoffi

import com.talveno.kotlinx.cinterop.CStructVar
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.dittoffi.jvm.CDitto
import java.util.concurrent.CopyOnWriteArrayList

class Endpoint internal constructor(internal val ditto: CDitto?) : CStructVar() {
    constructor() : this(null)
}

class Acceptor internal constructor(internal val topic: String, internal val reliability: Reliability) : CStructVar() {
    internal var owner: Instance? = null
    internal var onCandidate: ArcDynFn1_void_StreamCandidate? = null
}

class StreamCandidate internal constructor(internal val peer: String, internal val topic: String, internal val arguments: ByteArray?) : CStructVar() {
    internal val end = StreamEnd()
}

class Stream internal constructor(internal val peer: String, internal val topic: String) : CStructVar() {
    constructor() : this("", "")
    internal var end: StreamEnd? = null
}

class Inbound internal constructor(internal val payload: ByteArray) : CStructVar()

class ConnectionResult_Layout internal constructor(internal val candidate: StreamCandidate?, internal val message: String) : CStructVar()

class BindResult internal constructor(internal val acceptor: Acceptor?, internal val message: String)

class Topic internal constructor(internal val name: String)

class PeerPubkey internal constructor(internal val key: String)

class Bytes internal constructor(internal val bytes: ByteArray)

class ConnectionHandle internal constructor() : CStructVar() {
    @Volatile internal var cancelled = false
}

class OpenResult internal constructor(val _0: Boolean, val _1: Stream) : CStructVar()

class SendHandle internal constructor(@Volatile internal var status: SendStatus) : CPointed() {
    internal val onChange = CopyOnWriteArrayList<BoxDynFnMut1_void_SendStatus>()
}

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

fun dittoffi_get_preview_datastreams(ditto: CPointer<CDitto>): CValue<Endpoint> = CValue(Endpoint(ditto.target as CDitto))

fun dittoffi_endpoint_release(@Suppress("UNUSED_PARAMETER") endpoint: CValue<Endpoint>) = Unit

/** Binds a topic on this instance; a peer connecting to it hands the acceptor's callback a candidate. */
fun dittoffi_endpoint_bind_topic(endpoint: CPointer<Endpoint>, topic: Slice, reliability: Reliability, callback: CValue<ArcDynFn1_void_StreamCandidate>): BindResult {
    val owner = (endpoint.target as Endpoint).ditto!!.instance
    val name = topic.toByteArray().decodeToString()
    val acceptor = Acceptor(name, reliability).also { it.owner = owner; it.onCandidate = callback.value }
    if (owner.acceptors.putIfAbsent(name, acceptor) != null) return BindResult(null, "topic $name is already bound")
    return BindResult(acceptor, "bound $name")
}

fun dittoffi_bind_result_is_ok(result: BindResult): Boolean = result.acceptor != null

fun dittoffi_bind_result_to_cstr(result: BindResult): CPointer<UByteVarOf<UByte>> = CPointer(UByteVarOf<UByte>(result.message.encodeToByteArray()))

fun dittoffi_bind_result_unwrap(result: BindResult): CValue<Acceptor> = CValue(result.acceptor!!)

fun dittoffi_acceptor_topic(acceptor: CValue<Acceptor>): Topic = Topic(acceptor.value.topic)

fun dittoffi_acceptor_reliability(acceptor: CPointer<Acceptor>): Reliability = (acceptor.target as Acceptor).reliability

fun dittoffi_acceptor_release(acceptor: CValue<Acceptor>) {
    val state = acceptor.value
    state.owner?.acceptors?.remove(state.topic, state)
    state.onCandidate?.let { it.release.fn(it.context) }
    state.onCandidate = null
}

fun dittoffi_topic_as_str(topic: Topic): Slice = slice(topic.name.encodeToByteArray())

/** Connects to a connected peer's topic: the peer's acceptor gets one candidate and the caller the other. */
fun dittoffi_endpoint_connect(
    endpoint: CPointer<Endpoint>,
    peer: Slice,
    topic: Slice,
    reliability: Reliability,
    requestCompression: Boolean,
    timeoutMs: UInt,
    arguments: Bytes?,
    callback: CValue<BoxDynFnMut1_void_ConnectionResult_Layout>,
): CValue<ConnectionHandle> {
    val local = (endpoint.target as Endpoint).ditto!!.instance
    val peerKey = peer.toByteArray().decodeToString()
    val name = topic.toByteArray().decodeToString()
    val handle = ConnectionHandle()
    deliver {
        val remote = PeerNetwork.peersOf(local).firstOrNull { it.peerKey == peerKey }
        val acceptor = remote?.acceptors?.get(name)
        val result = when {
            handle.cancelled -> null
            remote == null -> ConnectionResult_Layout(null, "peer $peerKey is not connected")
            acceptor == null -> ConnectionResult_Layout(null, "peer $peerKey does not accept topic $name")
            else -> {
                val mine = StreamCandidate(remote.peerKey, name, arguments?.bytes)
                val theirs = StreamCandidate(local.peerKey, name, arguments?.bytes)
                mine.end.other = theirs.end
                theirs.end.other = mine.end
                acceptor.onCandidate?.let { it.call.fn(it.context, CValue(theirs)) }
                ConnectionResult_Layout(mine, "connected")
            }
        }
        result?.let { callback.value.call(CValue(it)) }
        callback.value.free()
    }
    return CValue(handle)
}

fun dittoffi_connection_handle_cancel(handle: CPointer<ConnectionHandle>) {
    (handle.target as ConnectionHandle).cancelled = true
}

fun dittoffi_connection_result_is_ok(result: CValue<ConnectionResult_Layout>): Boolean = result.value.candidate != null

fun dittoffi_connection_result_unwrap(result: CValue<ConnectionResult_Layout>): CValue<StreamCandidate> = CValue(result.value.candidate!!)

fun dittoffi_connection_result_to_cstr(result: CValue<ConnectionResult_Layout>): CPointer<UByteVarOf<UByte>> =
    CPointer(UByteVarOf<UByte>(result.value.message.encodeToByteArray()))

fun dittoffi_stream_candidate_peer_pubkey(candidate: CValue<StreamCandidate>): PeerPubkey = PeerPubkey(candidate.value.peer)

fun dittoffi_stream_candidate_arguments(candidate: CValue<StreamCandidate>): Bytes? = candidate.value.arguments?.let(::Bytes)

fun dittoffi_stream_candidate_release(candidate: CValue<StreamCandidate>) {
    if (!candidate.value.end.opened) candidate.value.end.close(StreamStatus.ClosedByLocal)
}

fun dittoffi_stream_candidate_topic(candidate: CPointer<StreamCandidate>): Topic = Topic((candidate.target as StreamCandidate).topic)

fun dittoffi_stream_candidate_open_write_only(candidate: CPointer<StreamCandidate>, arguments: Bytes?): CValue<OpenResult> =
    openStream(candidate.target as StreamCandidate, null)

private fun openStream(candidate: StreamCandidate, inbound: BoxDynFnMut1_void_Inbound?): CValue<OpenResult> {
    val end = candidate.end
    if (end.opened || end.closed != null) return CValue(OpenResult(false, Stream()))
    end.open(inbound)
    return CValue(OpenResult(true, Stream(candidate.peer, candidate.topic).also { it.end = end }))
}

fun dittoffi_stream_candidate_open(candidate: CPointer<StreamCandidate>, inbound: CValue<BoxDynFnMut1_void_Inbound>, arguments: Bytes?): CValue<OpenResult> =
    openStream(candidate.target as StreamCandidate, inbound.value)

fun dittoffi_peer_pubkey_to_cstr(key: PeerPubkey): Slice = slice(key.key.encodeToByteArray())

fun dittoffi_peer_pubkey_delete(@Suppress("UNUSED_PARAMETER") key: PeerPubkey) = Unit

fun dittoffi_bytes_copied_from_slice(bytes: Slice): Bytes = Bytes(bytes.toByteArray())

fun dittoffi_bytes_as_slice(bytes: Bytes): Slice = slice(bytes.bytes)

fun dittoffi_bytes_drop(@Suppress("UNUSED_PARAMETER") bytes: Bytes) = Unit

/** Sends to the other end: pending until delivered, then sent; failed once either end is closed. */
fun dittoffi_stream_send_slice(stream: CPointer<Stream>, payload: Slice): CValue<VirtualPtr__Erased_ptr_ISendHandleVTable> {
    val end = (stream.target as Stream).end!!
    val bytes = payload.toByteArray()
    if (end.closed != null || end.other.closed != null) return CValue(VirtualPtr__Erased_ptr_ISendHandleVTable(SendHandle(SendStatus.Failed)))
    val handle = SendHandle(SendStatus.Pending)
    deliver {
        if (handle.status != SendStatus.Pending) return@deliver
        end.other.receive(bytes)
        handle.status = SendStatus.Sent
        handle.onChange.forEach { it.call(SendStatus.Sent); it.free() }
        handle.onChange.clear()
    }
    return CValue(VirtualPtr__Erased_ptr_ISendHandleVTable(handle))
}

fun dittoffi_stream_peer_pubkey(stream: CValue<Stream>): PeerPubkey = PeerPubkey(stream.value.peer)

fun dittoffi_stream_topic(stream: CValue<Stream>): Topic = Topic(stream.value.topic)

fun dittoffi_stream_max_send_size(@Suppress("UNUSED_PARAMETER") stream: CValue<Stream>): Long = 64L * 1024

fun dittoffi_stream_release(stream: CValue<Stream>) {
    stream.value.end?.close(StreamStatus.ClosedByLocal)
}

fun dittoffi_stream_add_on_close(stream: CValue<Stream>, callback: CValue<BoxDynFnMut1_void_StreamStatus>) {
    val end = stream.value.end!!
    val closed = synchronized(end) { end.closed ?: run { end.onClose += callback.value; null } }
    closed?.let { deliver { callback.value.call(it); callback.value.free() } }
}

fun dittoffi_send_handle_poll(handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>): SendStatus =
    (handle.target as VirtualPtr__Erased_ptr_ISendHandleVTable).handle.status

fun dittoffi_send_handle_cancel(handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>) {
    val state = (handle.target as VirtualPtr__Erased_ptr_ISendHandleVTable).handle
    if (state.status == SendStatus.Pending) state.status = SendStatus.Cancelled
}

/** A send that is no longer pending reports its status at once. */
fun dittoffi_send_handle_set_on_change(
    handle: CPointer<VirtualPtr__Erased_ptr_ISendHandleVTable>,
    callback: CValue<BoxDynFnMut1_void_SendStatus>,
    callImmediately: Boolean,
) {
    val state = (handle.target as VirtualPtr__Erased_ptr_ISendHandleVTable).handle
    val status = state.status
    if (callImmediately || status != SendStatus.Pending) {
        deliver { callback.value.call(status); callback.value.free() }
    } else {
        state.onChange += callback.value
    }
}

fun dittoffi_send_handle_release(@Suppress("UNUSED_PARAMETER") handle: CValue<VirtualPtr__Erased_ptr_ISendHandleVTable>) = Unit

fun dittoffi_inbound_payload(inbound: CValue<Inbound>): Bytes = Bytes(inbound.value.payload)

fun dittoffi_inbound_release(@Suppress("UNUSED_PARAMETER") inbound: CValue<Inbound>) = Unit
