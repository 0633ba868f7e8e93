/*
 * Watches Wi-Fi and Ethernet networks through ConnectivityManager and reports interface
 * availability changes to the native Ditto core. System callbacks are moved onto a dedicated
 * handler thread. There, a snapshot of each network's interface name and IPv4 addresses is kept,
 * and pending events are coalesced before a debounced flush. Networks already connected at
 * construction are seeded directly, without debouncing. Both maps are only touched on the handler
 * thread, and the atomic closed flag gates every step once close begins.
 */
package com.talveno.internal.transports

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.talveno.dittoffi.dittoffi_ditto_notify_network_interface_changed
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.kotlinx.cinterop.CPointer
import java.net.Inet4Address
import java.util.concurrent.atomic.AtomicBoolean

internal class DittoNetworkInterfaceMonitor(
    context: Context,
    rawDittoHandle: CPointer<CDitto>,
) : AutoCloseable {
    private data class NetworkEvent(
        val interfaceName: String,
        val networkHandle: Long,
        val available: Boolean,
    )

    /**
     * Events coalesce per network handle and direction, so an available and a lost event for the
     * same network can both be pending and are flushed in map order.
     */
    private data class NetworkEventKey(
        val networkHandle: Long,
        val available: Boolean,
    )

    /**
     * Compared by data-class equality, so a link update that keeps the same name and IPv4 set
     * produces no event.
     */
    private data class InterfaceSnapshot(
        val interfaceName: String,
        val ipv4Addresses: Set<String>,
    )

    /**
     * Each native call must acquire this handle and release it afterwards; when acquiring fails,
     * the event is dropped.
     */
    private val unownedDittoHandle = UnownedCPointer(rawDittoHandle)
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callbackThread = HandlerThread("ditto-network-interfaces").apply { start() }
    private val callbackHandler = Handler(callbackThread.looper)
    private val closed = AtomicBoolean(false)
    private val snapshotByNetwork = mutableMapOf<Network, InterfaceSnapshot>()
    /**
     * Linked map, so the flush forwards events in insertion order.
     */
    private val pendingEvents = linkedMapOf<NetworkEventKey, NetworkEvent>()

    private val flushPending =
        Runnable {
            // A flush that is already running or queued when close starts does nothing.
            if (closed.get()) {
                return@Runnable
            }
            // The batch is taken and cleared before forwarding, so events scheduled during the
            // flush start a new batch.
            val snapshot = pendingEvents.values.toList()
            pendingEvents.clear()
            snapshot.forEach(::forwardToNativeTransports)
        }

    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                dispatch {
                    // The name is not known yet, so the empty name lets a later named event for
                    // the same key take its place.
                    schedule(NetworkEvent("", network.networkHandle, true))
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties,
            ) {
                val interfaceName = linkProperties.interfaceName ?: return
                // Only IPv4 addresses count, so IPv6-only address changes never alter the
                // snapshot.
                val ipv4Addresses =
                    linkProperties.linkAddresses
                        .map { it.address }
                        .filterIsInstance<Inet4Address>()
                        .mapTo(mutableSetOf()) { it.hostAddress.orEmpty() }
                val snapshot =
                    InterfaceSnapshot(
                        interfaceName = interfaceName,
                        ipv4Addresses = ipv4Addresses,
                    )

                dispatch {
                    if (snapshotByNetwork.put(network, snapshot) != snapshot) {
                        schedule(NetworkEvent(interfaceName, network.networkHandle, true))
                    }
                }
            }

            override fun onLost(network: Network) {
                dispatch {
                    // The interface name comes from the last snapshot, and is empty if none was
                    // recorded.
                    val snapshot = snapshotByNetwork.remove(network)
                    schedule(NetworkEvent(snapshot?.interfaceName.orEmpty(), network.networkHandle, false))
                }
            }
        }

    init {
        // The same two transports are checked in publishCurrentNetworks, so seeding and callbacks
        // cover the same networks.
        val request =
            NetworkRequest
                .Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        val registered =
            try {
                // The handler overload needs API 26. Older devices deliver callbacks on another
                // thread, which dispatch reposts to the handler thread anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectivityManager.registerNetworkCallback(request, networkCallback, callbackHandler)
                } else {
                    connectivityManager.registerNetworkCallback(request, networkCallback)
                }
                true
            } catch (error: RuntimeException) {
                InternalDittoLog.w(TAG, "Unable to register IP network callback: $error")
                closed.set(true)
                callbackThread.quitSafely()
                false
            }

        if (registered) {
            // Seeding runs on the handler thread, so it cannot interleave with callback blocks.
            // Its stored snapshots suppress identical later link updates.
            dispatch {
                runCatching {
                    publishCurrentNetworks()
                }.onFailure { error ->
                    InternalDittoLog.w(TAG, "Unable to seed current IP networks: $error")
                }
            }
        }
    }

    private fun publishCurrentNetworks() {
        connectivityManager.allNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            val isMonitoredIpNetwork =
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            if (!isMonitoredIpNetwork) {
                return@forEach
            }

            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@forEach
            val interfaceName = linkProperties.interfaceName ?: return@forEach
            val ipv4Addresses =
                linkProperties.linkAddresses
                    .map { it.address }
                    .filterIsInstance<Inet4Address>()
                    .mapTo(mutableSetOf()) { it.hostAddress.orEmpty() }
            snapshotByNetwork[network] =
                InterfaceSnapshot(
                    interfaceName = interfaceName,
                    ipv4Addresses = ipv4Addresses,
                )
            forwardToNativeTransports(NetworkEvent(interfaceName, network.networkHandle, true))
        }
    }

    private fun forwardToNativeTransports(event: NetworkEvent) {
        // tryAcquire and release are paired in try/finally, so the handle is released even if the
        // native call throws.
        val ptr = unownedDittoHandle.tryAcquire()
        val forwarded =
            if (ptr == null) {
                false
            } else {
                try {
                    dittoffi_ditto_notify_network_interface_changed(
                        ptr,
                        event.interfaceName,
                        event.networkHandle.toULong(),
                        event.available,
                    )
                    true
                } finally {
                    unownedDittoHandle.release()
                }
            }
        if (forwarded) {
            InternalDittoLog.d(
                TAG,
                "Forwarded IP network change: interface=${event.interfaceName} " +
                    "handle=${event.networkHandle} available=${event.available}",
            )
        } else {
            InternalDittoLog.d(TAG, "Dropped IP network change while Ditto was stopping")
        }
    }

    /**
     * Closed is checked both before posting and when the block runs, so blocks queued before close
     * are skipped.
     */
    private fun dispatch(block: () -> Unit) {
        if (closed.get()) {
            return
        }
        callbackHandler.post {
            if (!closed.get()) {
                block()
            }
        }
    }

    private fun schedule(event: NetworkEvent) {
        if (closed.get()) {
            return
        }
        if (event.interfaceName.isEmpty()) {
            // An event without an interface name never replaces an already pending one.
            val key = NetworkEventKey(event.networkHandle, event.available)
            if (!pendingEvents.containsKey(key)) {
                pendingEvents[key] = event
            }
        } else {
            // Removing before reinserting moves the key to the end of the linked map, so the
            // newest named update flushes after older keys.
            pendingEvents.remove(NetworkEventKey(event.networkHandle, event.available))
            pendingEvents[NetworkEventKey(event.networkHandle, event.available)] = event
        }
        // Each schedule restarts the 100 ms timer, so a burst of events is flushed once, 100 ms
        // after the last one.
        callbackHandler.removeCallbacks(flushPending)
        callbackHandler.postDelayed(flushPending, CALLBACK_DEBOUNCE_MS)
    }

    override fun close() {
        // Only the first caller proceeds; setting the flag first stops new dispatches before
        // cleanup begins.
        if (!closed.compareAndSet(false, true)) {
            return
        }

        // Queued blocks and the pending flush are dropped before unregistering.
        callbackHandler.removeCallbacksAndMessages(null)
        runCatching {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }.onFailure { error ->
            InternalDittoLog.d(TAG, "IP network callback already closed: $error")
        }

        callbackThread.quitSafely()
        var interrupted = false
        // The join is retried until the thread is dead, because an interrupt would otherwise let
        // close return while the thread still runs. The interrupt is restored afterwards.
        while (callbackThread.isAlive) {
            try {
                callbackThread.join()
            } catch (_: InterruptedException) {
                interrupted = true
                Thread.interrupted()
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
    }

    private companion object {
        const val TAG = "DittoNetworkInterfaceMonitor"
        /**
         * Debounce window, in milliseconds, for batching network events.
         */
        const val CALLBACK_DEBOUNCE_MS = 100L
    }
}
