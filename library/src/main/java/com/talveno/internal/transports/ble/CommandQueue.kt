package com.talveno.internal.transports.ble

import android.os.Handler
import com.talveno.internal.InternalDittoLog
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Operation queue for BLE operations.
 * Operations are added to the tail of the queue and performed serially.
 * After an operation is complete it must be removed from the queue by the completer.
 * After an operation has been removed from the queue the next operation is
 * executed if there are more operations queued.
 */
internal class CommandQueue<T>(
    private val handler: Handler,
    private val callbacks: CommandQueueCallback<T>,
    private val operationTimeout: Long,
) : ConcurrentLinkedQueue<T>() {
    /**
     * These are written on the handler thread and read by callers on other threads, for example
     * for logging and pending.
     */
    @Volatile
    private var pendingOperation: T? = null

    @Volatile
    private var pendingOperationStart: Long = 0

    @Volatile
    private var operationTimeoutRunnable: Runnable? = null

    /**
     * The queue's currently-running command, or null if no command is in
     * flight. Callers should not mutate the queue through this.
     */
    val pending: T? get() = pendingOperation

    @Synchronized
    fun enqueueCommand(operation: T) {
        InternalDittoLog.v(TAG, "Enqueueing $operation. Pending op: $pendingOperation")
        add(operation)
        // Any thread may enqueue. The start check is posted so runNextOperation always runs on the
        // handler thread.
        handler.post {
            if (pendingOperation == null) {
                runNextOperation()
            }
        }
    }

    private fun runNextOperation() {
        // This guards against starting a second operation while one is still in flight.
        if (pendingOperation != null) {
            InternalDittoLog.e(
                TAG,
                "runNextOperation() called when an operation is pending! " +
                    "Aborting. Pending: $pendingOperation, expected next: ${peek()}",
            )
            return
        }

        val op = poll()
        if (op == null) {
            InternalDittoLog.v(TAG, "Operation queue empty, returning")
            return
        }
        pendingOperation = op
        // The timer is armed before onNewOperation, so an operation that never completes still
        // times out. The timeout only notifies; the operation stays pending until
        // completePendingCommand.
        startOperationTimer()
        pendingOperationStart = System.currentTimeMillis()

        InternalDittoLog.v(TAG, "Running operation $op")

        callbacks.onNewOperation(op)
    }

    @Synchronized
    fun completePendingCommand() {
        InternalDittoLog.v(TAG, "End of $pendingOperation, finished in ${System.currentTimeMillis() - pendingOperationStart}ms")
        // The reset is posted, so the next operation starts on the handler thread after anything
        // already posted there.
        handler.post {
            pendingOperation = null
            clearOperationTimer()
            if (!isEmpty()) {
                runNextOperation()
            }
        }
    }

    @Synchronized
    override fun clear() {
        // This resets at once rather than through the handler. A completion posted earlier still
        // runs, but finds the queue empty.
        pendingOperation = null
        pendingOperationStart = 0
        clearOperationTimer()
        super.clear()
    }

    @Synchronized
    private fun startOperationTimer() {
        clearOperationTimer()

        operationTimeoutRunnable =
            Runnable {
                // If the operation has already been completed, the timeout does nothing.
                val op =
                    pendingOperation
                        ?: return@Runnable
                callbacks.onOperationTimeout(op)
            }

        handler.postDelayed(operationTimeoutRunnable!!, operationTimeout)
    }

    @Synchronized
    private fun clearOperationTimer() {
        operationTimeoutRunnable?.let {
            handler.removeCallbacks(it)
            InternalDittoLog.v(TAG, "cleared out operation timer")
        }
        operationTimeoutRunnable = null
    }

    /**
     * Lists only queued operations. The pending one has already been polled and does not appear.
     */
    override fun toString(): String = "CommandQueue(${joinToString()})"

    companion object {
        private const val TAG = "CommandQueue"
    }
}
