/*
 * Writes the local announce string, a peer id followed by a separator, to the ANNOUNCE
 * characteristic of a connected GATT peer. writeOurAnnounceToGatt finds the characteristic through
 * findCharacteristicOnGatt, then hands the write to runOnHandlerThread. A peer without that
 * characteristic is disconnected instead. The announce string is volatile so the handler block
 * reads the latest value stored from any thread.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Handler
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import java.io.Closeable
import java.util.UUID
import kotlin.text.Charsets

@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform(
    private val listener: Listener,
    private val context: Context,
    private val handler: Handler,
    private val bluetoothAdapter: BluetoothAdapter,
    private val registerManagerCallback: (
        callback: DittoBluetoothManager.Callback
    ) -> ArcStableReference<DittoBluetoothManager.Callback>,
    private val deregisterManagerCallback: (
        cbRef: ArcStableReference<DittoBluetoothManager.Callback>
    ) -> Unit,
    initialPeerId: Long,
    private val manager: DittoBluetoothManager
) : Closeable, ArcStableReference.Owner {

    @Volatile
    private var scanningAnnounce: String = "${initialPeerId}${ANNOUNCE_SEPERATOR}"

    private fun writeOurAnnounceToGatt(gatt: BluetoothGatt) {
        val announceChar = findCharacteristicOnGatt(gatt, CHAR_UUID_ANNOUNCE)
        if (announceChar != null) {
            runOnHandlerThread {
                try {
                    // Read inside the handler block, so the value current when the block runs is
                    // the one sent.
                    val announceBuffer = scanningAnnounce.toByteArray(Charsets.UTF_8)
                    val res = gatt.writeCharacteristicCompat(
                        announceChar,
                        announceBuffer,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    )
                    // A failed request is only logged: no retry is made and the connection is left
                    // open.
                    if (res != BluetoothStatusCodes.SUCCESS) {
                        InternalDittoLog.w(
                            "StableBluetoothPlatform",
                            "Error requesting announce characteristic write"
                        )
                    }
                } catch (e: RuntimeException) {
                    // Only a dead Bluetooth system service is handled here, by resetting the manager
                    if (!e.isDeadSystemException()) throw e
                    InternalDittoLog.w(
                        "StableBluetoothPlatform",
                        "DeadSystemException in writeCharacteristic: ${e}"
                    )
                    // Other runtime exceptions are rethrown above, so only a dead system service
                    // leads to a manager reset.
                    manager.requestReset()
                }
            }
            InternalDittoLog.d("StableBluetoothPlatform", "Writing announce string")
        } else {
            InternalDittoLog.w(
                "StableBluetoothPlatform",
                "Unable to find ANNOUNCE characteristic on peripheral"
            )
            disconnectGatt(gatt)
        }
    }

    /**
     * Services are searched in the order gatt.services returns them, and the first one holding the
     * UUID wins; null means none has it. The lazy sequence stops at the first match.
     */
    private fun findCharacteristicOnGatt(gatt: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? {
        return gatt.services
            .asSequence()
            .mapNotNull { service -> service.getCharacteristic(uuid) }
            .firstOrNull()
    }

}
