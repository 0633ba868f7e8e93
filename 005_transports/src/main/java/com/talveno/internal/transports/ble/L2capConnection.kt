/*
 * Wraps a connected Bluetooth L2CAP socket with two threads that each start when the object is
 * built: a transmit thread moves buffers from a one-slot outgoing queue to the socket, and a
 * receive thread moves socket reads into a one-slot incoming queue. After each write or read, the
 * platform is notified, using the central callbacks when isServer is true and the peripheral ones
 * otherwise. Callers hand data to send and pull data with read. Either thread finishing calls
 * close, which stops and unblocks the other, so the connection ends as a whole.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothSocket
import com.talveno.internal.InternalDittoLog
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue

internal class L2capConnection(
    private val uuidBytes: ByteArray,
    private val socket: BluetoothSocket,
    private val isServer: Boolean,
    val platform: WeakReference<StableBluetoothPlatform>
) {
    companion object {
        private const val INCOMING_BUFFER_CAPACITY = 1024
        private const val TAG: String = "L2capConnection"
    }

    /**
     * With capacity one, send fails while a buffer is still waiting; the ready-to-send callback
     * after each write tells the platform when to offer again.
     */
    private val outgoingData: ArrayBlockingQueue<ByteArray> = ArrayBlockingQueue(1)
    /**
     * Capacity one makes the receive thread block in put until read has taken the previous chunk.
     */
    private val incomingData: ArrayBlockingQueue<ByteArray> = ArrayBlockingQueue(1)
    /**
     * Holds the unread tail of a chunk that read split because it exceeded maxBytes.
     */
    private var incomingChunk: ByteArray? = null

    /**
     * Volatile so a flag set in close from any thread is seen by both loops.
     */
    @Volatile
    private var stopping = false

    private val outgoingThread: Thread =
        Thread(null, {
            try {
                while (!this.stopping) {
                    val data = this.outgoingData.take()
                    this.socket.outputStream.write(data)
                    this.socket.outputStream.flush()
                    // If the platform has been garbage collected there is nobody to notify, so the
                    // loop ends and the connection closes.
                    val platform = platform.get() ?: break
                    if (isServer) {
                        platform.centralL2capReadyToSend(uuidBytes)
                    } else {
                        platform.peripheralL2capReadyToSend(uuidBytes)
                    }
                }
            } catch (e: InterruptedException) {
                InternalDittoLog.d(TAG, "Sending data with L2CAP was interrupted, stopping connection.", e)
            } catch (e: Exception) {
                InternalDittoLog.d(TAG, "Encountered exception while sending data with L2CAP, stopping connection.", e)
            } finally {
                // Reached on any exit, including a clean stop, so a failed write also tears down
                // the receive side.
                this.close()
            }
        }, "ditto-ble-l2cap-tx")

    private val incomingThread: Thread =
        Thread(null, {
            try {
                while (!stopping) {
                    val buffer = ByteArray(INCOMING_BUFFER_CAPACITY);
                    // Blocks until data arrives; returns the byte count, or -1 when the stream has
                    // ended.
                    val result = socket.inputStream.read(buffer)
                    if (result == -1) {
                        break // disconnected
                    } else {
                        // Trims to the bytes actually read, e.g. 20 bytes read gives a 20-byte
                        // array, not 1024.
                        incomingData.put(buffer.copyOfRange(0, result))
                        val platform = platform.get() ?: break
                        if (isServer) {
                            platform.centralL2capDataAvailable(uuidBytes)
                        } else {
                            platform.peripheralL2capDataAvailable(uuidBytes)
                        }
                    }
                }
            } catch (e: InterruptedException) {
                InternalDittoLog.d(TAG, "Receiving data with L2CAP was interrupted, stopping connection.", e)
            } catch (e: Exception) {
                InternalDittoLog.d(TAG, "Encountered exception while receiving data with L2CAP, stopping connection.", e)
                // socket is closed in close()
            } finally {
                this.close()
            }
        }, "ditto-ble-l2cap-rx")

    /**
     * Never blocks; returns false when the single outgoing slot is occupied.
     */
    fun send(data: ByteArray): Boolean {
        return outgoingData.offer(data)
    }

    /**
     * Returns null when nothing is buffered. For example, a 100-byte chunk read with maxBytes 30
     * returns 30 bytes and keeps 70; the next call with maxBytes 100 returns those 70 whole.
     */
    fun read(maxBytes: Int): ByteArray? {
        if (incomingChunk == null) {
            incomingChunk = incomingData.poll()
        }
        var result: ByteArray? = null

        if (this.incomingChunk != null) {
            val chunk = this.incomingChunk!!
            val copyBytes = minOf(maxBytes, chunk.size)
            if (copyBytes == chunk.size) {
                result = chunk
                this.incomingChunk = null
            } else {
                this.incomingChunk = chunk.copyOfRange(copyBytes, chunk.size)
                result = chunk.copyOfRange(0, copyBytes)
            }
        }

        return result
    }

    /**
     * Placed after the thread properties, which are initialized in declaration order, so both
     * threads exist before start is called.
     */
    init {
        val role = if (isServer) "server" else "client"
        InternalDittoLog.d(TAG, "L2CAP connection created (role=${role}, uuid=${uuidBytes.toUuid()})")
        outgoingThread.start()
        incomingThread.start()
    }

    @Synchronized // for double-close protection
    internal fun close() {
        if (!stopping) {
            InternalDittoLog.d(TAG, "Closing L2CAP connection (uuid=${uuidBytes.toUuid()})")
            stopping = true
            // Closing the socket releases a thread blocked in read or write, and the interrupts
            // release one blocked in take or put.
            socket.close()
            outgoingThread.interrupt()
            incomingThread.interrupt()
        }
    }
}
