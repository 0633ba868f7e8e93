package com.talveno.internal.transports.ble

/**
 * Module interface for BLE transport components.
 */
internal sealed interface BleModule {
    /**
     * Releases the module's resources.
     */
    fun close()
}
