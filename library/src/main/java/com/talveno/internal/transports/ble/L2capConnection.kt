/*
 * Wraps a connected Bluetooth socket with two background threads: one writes queued chunks to the
 * output stream, the other reads up to 1024 bytes at a time into an incoming queue. After each
 * chunk, the thread tells the platform through a role-specific callback, using central callbacks
 * when isServer and peripheral ones otherwise. Both queues hold one chunk, so send refuses a
 * second chunk until the writer takes the first, and the reader waits until read drains the slot.
 * When either thread exits, fails or loses its platform reference, it calls close, which stops
 * both threads.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothSocket
import com.talveno.internal.InternalDittoLog
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue

/**
 * Owns a BluetoothSocket's I/O streams, drives the outgoing/incoming data queues
 * and threads, and notifies the platform via its L2CAP callbacks.
 */
internal class L2capConnection(
    private val uuidBytes: ByteArray,
    private val socket: BluetoothSocket,
    private val isServer: Boolean,
    val platform: WeakReference<StableBluetoothPlatform>,
) {
    private val role = if (isServer) "server" else "client"
    /**
     * Capacity 1 gives backpressure: the platform must wait for the ready-to-send callback before
     * send succeeds again.
     */
    private val outgoingData = ArrayBlockingQueue<ByteArray>(1)
    private val incomingData = ArrayBlockingQueue<ByteArray>(1)
    /**
     * Holds the unread rest of a chunk that read returned only in part.
     */
    private var incomingChunk: ByteArray? = null
    /**
     * Volatile so both threads see the flag once close sets it.
     */
    @Volatile private var stopping = false

    private val outgoingThread = Thread(null, Runnable {
        try {
            while (!stopping) {
                // Blocks until send offers a chunk; the interrupt from close ends the wait.
                val payload = outgoingData.take()
                socket.outputStream.run {
                    write(payload)
                    flush()
                }

                // Signal the platform that the next chunk can be sent.
                val platformRef = platform.get() ?: break
                if (isServer) {
                    platformRef.centralL2capReadyToSend(uuidBytes)
                } else {
                    platformRef.peripheralL2capReadyToSend(uuidBytes)
                }
            }
        } catch (_: InterruptedException) {
            InternalDittoLog.d(TAG, "L2CAP tx interrupted (uuid=${uuidBytes.toUuid()}, role=$role)")
        } catch (error: Exception) {
            // Once close has run, stream errors are expected from the closed socket and are logged
            // only at debug level.
            if (stopping) {
                InternalDittoLog.d(
                    TAG,
                    "L2CAP tx stopped (uuid=${uuidBytes.toUuid()}, role=$role): ${error::class.java.simpleName}: ${error.message}",
                )
            } else {
                InternalDittoLog.w(
                    TAG,
                    "L2CAP tx stream failed (uuid=${uuidBytes.toUuid()}, role=$role): ${error::class.java.simpleName}: ${error.message}",
                )
            }
        } finally {
            // Closing here makes a writer failure stop the reader too; the stopping check keeps
            // repeated calls harmless.
            close()
        }
    }, "ditto-ble-l2cap-tx")

    private val incomingThread = Thread(null, Runnable {
        try {
            while (!stopping) {
                val buffer = ByteArray(INCOMING_BUFFER_CAPACITY)
                val len = socket.inputStream.run {
                    read(buffer)
                }

                // A result of -1 means the remote closed its end of the stream.
                if (len == -1) {
                    InternalDittoLog.d(TAG, "L2CAP rx stream closed by remote (uuid=${uuidBytes.toUuid()}, role=$role)")
                    break
                }

                // Trims the buffer to the bytes actually read, so a 300-byte read yields a
                // 300-byte payload.
                val payload = buffer.copyOfRange(0, len)
                // Blocks while the previous chunk is still unread, so the socket is not read until
                // read polls the queue.
                incomingData.put(payload)

                val platformRef = platform.get() ?: break
                if (isServer) {
                    platformRef.centralL2capDataAvailable(uuidBytes)
                } else {
                    platformRef.peripheralL2capDataAvailable(uuidBytes)
                }
            }
        } catch (_: InterruptedException) {
            InternalDittoLog.d(TAG, "L2CAP rx interrupted (uuid=${uuidBytes.toUuid()}, role=$role)")
        } catch (error: Exception) {
            if (stopping) {
                InternalDittoLog.d(
                    TAG,
                    "L2CAP rx stopped (uuid=${uuidBytes.toUuid()}, role=$role): ${error::class.java.simpleName}: ${error.message}",
                )
            } else {
                InternalDittoLog.w(
                    TAG,
                    "L2CAP rx stream failed (uuid=${uuidBytes.toUuid()}, role=$role): ${error::class.java.simpleName}: ${error.message}",
                )
            }
        } finally {
            close()
        }
    }, "ditto-ble-l2cap-rx")

    init {
        InternalDittoLog.d(TAG, "L2CAP connection created (role=$role, uuid=${uuidBytes.toUuid()})")
        outgoingThread.start()
        incomingThread.start()
    }

    /** Enqueues [data] for sending. Returns `false` if a chunk is already queued. */
    fun send(data: ByteArray): Boolean =
        outgoingData.offer(data)

    /**
     * Returns at most maxBytes and keeps the rest for the next call, or returns null when nothing
     * is queued. For example, a 1000-byte chunk read with maxBytes 400 gives 400, then 400, then
     * 200, and clears the leftover.
     */
    fun read(maxBytes: Int): ByteArray? {
        if (incomingChunk == null) incomingChunk = incomingData.poll()
        val next = incomingChunk ?: return null
        val count = minOf(maxBytes, next.size)
        if (count == next.size) {
            incomingChunk = null
            return next
        }
        incomingChunk = next.copyOfRange(count, next.size)
        return next.copyOfRange(0, count)
    }

    /**
     * Both threads and outside callers may call this; synchronization plus the stopping check let
     * it run only once.
     */
    @Synchronized
    internal fun close() {
        if (stopping) return
        InternalDittoLog.d(TAG, "Closing L2CAP connection (uuid=${uuidBytes.toUuid()})")
        stopping = true
        // Closing the socket aborts blocked stream reads and writes in the threads.
        runCatching { socket.close() }.onFailure { error ->
            InternalDittoLog.d(TAG, "L2CAP socket close failed (uuid=${uuidBytes.toUuid()}, role=$role): ${error::class.java.simpleName}: ${error.message}")
        }
        // Interrupting wakes threads blocked in take or put.
        outgoingThread.interrupt()
        incomingThread.interrupt()
    }

    companion object {
        private const val TAG = "L2capConnection"
        private const val INCOMING_BUFFER_CAPACITY = 1024
    }
}
