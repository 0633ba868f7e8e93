package com.talveno.internal.transports.ble

/**
 * Both hooks default to no-op, so subclasses override only what they need.
 */
abstract class CommandQueueCallback<T> {
    /**
     * Called when a new operation is ready for processing.
     */
    open fun onNewOperation(operation: T) {
        // no-op
    }

    /**
     * Called when an operation took too long to complete.
     *
     * @param operation the operation that timed out
     */
    open fun onOperationTimeout(operation: T) {
        // no-op
    }
}
