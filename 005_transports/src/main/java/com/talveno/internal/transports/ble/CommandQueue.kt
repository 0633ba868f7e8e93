/*
 * Runs queued commands one at a time on the thread behind the given Handler. enqueueCommand adds a
 * command and posts a check that starts it when nothing is pending. runNextOperation takes the
 * head, marks it pending, arms a timeout and passes it to callbacks.onNewOperation. The caller
 * must call completePendingCommand when each command finishes; that clears the pending state and
 * timer on the handler and starts the next one. Without it the queue stalls, and the only thing
 * that happens is onOperationTimeout.
 */
package com.talveno.internal.transports.ble

import android.os.Handler
import com.talveno.internal.InternalDittoLog
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Handles the queueing mechanism to send multiple commands sequentially.
 * This subclass of ConcurrentLinkedQueue will also keep track of the
 * current running operation.
 */
class CommandQueue<T>(
    private val handler: Handler,
    private val callbacks: CommandQueueCallback<T>,
    private val operationTimeout: Long
): ConcurrentLinkedQueue<T>() {
    companion object {
        private const val TAG = "CommandQueue"
    }

    /**
     * Holds the command handed to the callback and not yet completed; null means the queue is
     * idle.
     */
    @Volatile
    private var pendingOperation: T? = null

    @Volatile
    private var pendingOperationStart: Long = 0

    @Volatile
    private var operationTimeoutRunnable: Runnable? = null


    /** Enqueues a new command. */
    @Synchronized
    fun enqueueCommand(operation: T) {
        InternalDittoLog.v(TAG, "Enqueueing $operation. Pending op: $pendingOperation")
        add(operation)

        // Posting keeps the pending check and the start on the handler thread, in order with
        // completion posts.
        handler.post {
            if (pendingOperation == null) {
                runNextOperation()
            }
        }
    }
    private fun runNextOperation() {
        // Guards against starting a second command while one is still running.
        if (pendingOperation != null) {
            InternalDittoLog.e(TAG, "runNextOperation() called when an operation is pending! Aborting." +
                    " Pending: $pendingOperation, expected next: ${peek()}")

            return
        }

        // When the queue is empty nothing runs, and it stays idle until the next enqueue.
        val operation = poll() ?: run {
            InternalDittoLog.v(TAG, "Operation queue empty, returning")
            return
        }

        pendingOperation = operation
        startOperationTimer()
        // Used only for the duration logged in completePendingCommand.
        pendingOperationStart = System.currentTimeMillis()
        InternalDittoLog.v(TAG, "Running operation $operation")

        callbacks.onNewOperation(operation)
    }

    @Synchronized
    fun completePendingCommand() {
        InternalDittoLog.v(TAG, "End of $pendingOperation, finished in ${
            System.currentTimeMillis() - pendingOperationStart}ms")

        handler.post {
            pendingOperation = null
            clearOperationTimer()

            // With nothing left queued, the queue goes idle with pendingOperation null.
            if (!isEmpty()) {
                runNextOperation()
            }
        }
    }

    @Synchronized
    override fun clear() {
        // Resets the pending state before dropping the queue, so the next enqueue starts at once.
        pendingOperation = null
        pendingOperationStart = 0
        clearOperationTimer()

        super.clear()
    }

    @Synchronized
    private fun startOperationTimer() {
        // Cancels any earlier timer, so at most one timeout is armed.
        clearOperationTimer()

        // Reports whatever is pending when the timer fires; it neither clears pendingOperation nor
        // starts the next command.
        operationTimeoutRunnable = Runnable {
            pendingOperation?.also {
                callbacks.onOperationTimeout(it)
            }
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

    override fun toString(): String {
        // Lists only commands still queued; the pending one was already polled out.
        return "CommandQueue(${this.joinToString()})"
    }
}
