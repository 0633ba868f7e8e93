/*
 * Holds the handler, event sink, Android context and service UUID that the BLE modules share, and
 * looks up the Bluetooth adapter afresh from the context on each read. Permission and reset
 * decisions are delegated to the constructor lambdas. Once markClosed runs, runOnHandlerThread
 * drops new blocks.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import com.talveno.internal.InternalDittoLog

/**
 * Shared state and configuration holder for BLE modules.
 */
internal class BlePlatformContext(
    val handler: Handler,
    val events: BlePlatformEvents,
    private val isBleAllowedProvider: () -> Boolean,
    private val requestResetProvider: () -> Unit,
) {
    @Volatile
    var androidContext: Context? = null

    @Volatile
    var serviceUuid: ByteArray? = null

    @Volatile
    var isClosed: Boolean = false
        private set

    /**
     * Returns null when no context is set or the system service is not a BluetoothManager. A null
     * adapter from a present manager is also logged as a warning.
     */
    val adapter: BluetoothAdapter? get() {
        val bluetoothManager =
            androidContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null
        val adapter = bluetoothManager.adapter
        if (adapter == null) {
            InternalDittoLog.w(TAG, "BluetoothAdapter is null")
        }
        return adapter
    }

    fun isBleAllowed(): Boolean = isBleAllowedProvider()

    fun requestReset() = requestResetProvider()

    fun markClosed() {
        isClosed = true
    }

    // Runs the block directly when already on the handler's thread, otherwise posts it; ignored once closed.
    fun runOnHandlerThread(block: () -> Unit) {
        // The closed flag is checked only at call time, so a block posted before markClosed still
        // runs.
        if (isClosed) return
        if (handler.looper.thread === Thread.currentThread()) {
            block()
        } else {
            handler.post { block() }
        }
    }

    private companion object {
        private const val TAG = "BlePlatformContext"
    }
}
