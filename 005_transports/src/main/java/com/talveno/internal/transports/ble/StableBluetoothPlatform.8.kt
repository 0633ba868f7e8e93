/*
 * Routes a write for a BLE peripheral to its connected GATT and tells the native caller whether
 * the write was queued. The peripheral's UUID bytes become the address key into the connection
 * map, and the data type picks the target characteristic.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.SendResult
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.cValue
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
@Suppress("TooManyFunctions")
class StableBluetoothPlatform : Closeable, ArcStableReference.Owner {

    /**
     * Keyed by the address string that makeAddressFromUuidBytes produces from a peripheral's UUID
     * bytes.
     */
    private val connections = ConcurrentHashMap<String, BluetoothGatt>()

    /**
     * Synchronized, so concurrent writes on this instance run one at a time.
     */
    @Synchronized
    internal fun writeToPeripheral(
        sendType: BleDataType,
        peripheralUuid: ByteArray,
        data: ByteArray,
    ): CValue<SendResult> {
        val gatt = connections[makeAddressFromUuidBytes(peripheralUuid)]
        if (gatt == null) {
            InternalDittoLog.w(
                "StableBluetoothPlatform",
                "Asked to write to unknown Gatt: ${peripheralUuid.toAddressString()}",
            )

            // Return a failure to indicate the write couldn't be queued.
            return cValue {
                wait_for_ready = false
                accepted = false
            }
        }

        // Control data goes to the control characteristic, and every other data type goes to the
        // general write characteristic.
        val charUuid = if (sendType == BleDataType.Control) {
            CHAR_UUID_CONTROL_WRITE
        } else {
            CHAR_UUID_WRITE
        }

        val meshDataChar = findCharacteristicOnGatt(gatt, charUuid)
        if (meshDataChar == null) {
            InternalDittoLog.w(
                "StableBluetoothPlatform",
                "Asked to write to a Gatt that didn't have the Write char",
            )

            // Return a failure to indicate the write couldn't be queued.
            return cValue {
                wait_for_ready = false
                accepted = false
            }
        }

        writeCharacteristicWithRetry(gatt, meshDataChar, data)

        // Both flags are set once the write reaches writeCharacteristicWithRetry, whatever that
        // call's outcome.
        return cValue {
            wait_for_ready = true
            accepted = true
        }
    }
}
