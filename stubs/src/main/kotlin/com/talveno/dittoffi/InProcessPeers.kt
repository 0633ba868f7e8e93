// Stand-in for the native core's peer-to-peer layer: the open instances of one process with sync
// started are each other's peers. Each side's connection-request handler is asked before two of
// them connect (a Deny keeps them apart); presence reports the connected peers; data streams run
// between them. No network is used and no documents are replicated.
package com.talveno.dittoffi

import com.talveno.dittoffi.jvm.dittoffi_connection_request
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.concurrent.CopyOnWriteArrayList

internal object PeerNetwork {
    val instances = CopyOnWriteArrayList<Instance>()
    private val links = mutableSetOf<Set<Instance>>()

    fun peersOf(instance: Instance): List<Instance> =
        synchronized(this) { links.filter { instance in it }.map { (it - instance).single() } }

    /** Connects the instance to every other one with sync started that both sides' handlers allow. */
    fun syncStarted(instance: Instance) = deliver {
        for (other in instances) {
            if (other === instance || !other.syncActive || !instance.syncActive || other in peersOf(instance)) continue
            if (allows(instance, other) && allows(other, instance)) {
                synchronized(this) { links += setOf(instance, other) }
                presenceChanged(instance)
            }
        }
    }

    fun syncStopped(instance: Instance) {
        val partners = peersOf(instance)
        synchronized(this) { links.removeAll { instance in it } }
        if (partners.isNotEmpty()) {
            notify(instance)
            partners.forEach(::notify)
        }
    }

    private fun allows(host: Instance, peer: Instance): Boolean {
        val handler = host.connectionHandler ?: return true
        val request = dittoffi_connection_request(peer)
        handler.vtable.value.on_connecting.fn(handler.ptr, CPointer(request))
        return request.authorization != dittoffi_connection_request_authorization.Deny
    }

    /** Tells the instance and its peers that its presence changed. */
    fun presenceChanged(instance: Instance) {
        notify(instance)
        peersOf(instance).forEach(::notify)
    }

    private fun notify(instance: Instance) {
        val listener = instance.presenceListener ?: return
        val json = graph(instance)
        deliver { listener(json) }
    }

    fun graph(instance: Instance): String {
        val peers = peersOf(instance)
        return JsonObject(mapOf("localPeer" to peerJson(instance), "remotePeers" to JsonArray(peers.map(::peerJson)))).toString()
    }

    private fun peerJson(peer: Instance): JsonObject {
        val connections = peersOf(peer).map { other ->
            val (first, second) = listOf(peer.peerKey, other.peerKey).sorted()
            JsonObject(
                mapOf(
                    "id" to JsonPrimitive("$first<->$second"),
                    "peerKeyString1" to JsonPrimitive(first),
                    "peerKeyString2" to JsonPrimitive(second),
                    "connectionType" to JsonPrimitive("AccessPoint"),
                ),
            )
        }
        // Several fields are fixed in this stub. The os is always Android, isCompatible always
        // true, isConnectedToDittoCloud always false and identityServiceMetadata always empty,
        // whereas the core fills them from each peer.
        return JsonObject(
            mapOf(
                "address" to JsonObject(mapOf("pubkey" to JsonArray(peer.pubkey.map { JsonPrimitive(it.toInt() and 0xff) }))),
                "connections" to JsonArray(connections),
                "deviceName" to JsonPrimitive(peer.deviceName),
                "dittoSdkVersion" to JsonPrimitive(sdkVersion),
                "identityServiceMetadata" to JsonObject(emptyMap()),
                "isCompatible" to JsonPrimitive(true),
                "isConnectedToDittoCloud" to JsonPrimitive(false),
                "os" to JsonPrimitive("Android"),
                "peerKeyString" to JsonPrimitive(peer.peerKey),
                "peerMetadata" to parseJson(peer.peerMetadataJson),
            ),
        )
    }
}

/** One end of a stream between two peers; what one end sends reaches the other's inbound callback. */
internal class StreamEnd {
    lateinit var other: StreamEnd
    @Volatile var inbound: BoxDynFnMut1_void_Inbound? = null
    @Volatile var opened = false
    @Volatile var closed: StreamStatus? = null
    val pending = mutableListOf<ByteArray>()
    val onClose = CopyOnWriteArrayList<BoxDynFnMut1_void_StreamStatus>()

    fun open(callback: BoxDynFnMut1_void_Inbound?) {
        val waiting = synchronized(this) {
            inbound = callback
            opened = true
            pending.toList().also { pending.clear() }
        }
        waiting.forEach(::receive)
    }

    fun receive(payload: ByteArray) {
        synchronized(this) {
            if (closed != null) return
            if (!opened) {
                pending += payload
                return
            }
        }
        val callback = inbound ?: return
        deliver { callback.call(CValue(Inbound(payload))) }
    }

    fun close(status: StreamStatus) {
        synchronized(this) {
            if (closed != null) return
            closed = status
        }
        onClose.forEach { callback -> deliver { callback.call(status); callback.free() } }
        onClose.clear()
        inbound?.let { callback -> deliver(callback::free) }
        if (status == StreamStatus.ClosedByLocal) other.close(StreamStatus.ClosedByRemote)
    }
}
