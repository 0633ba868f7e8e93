package com.talveno.internal

/**
 * A custom logging callback for the SDK
 */
public interface InternalDittoCustomLoggingCallback {
    /**
     * Called with each message and the level it was logged at.
     */
    public fun log(level: InternalDittoLogLevel, message: String)
}
