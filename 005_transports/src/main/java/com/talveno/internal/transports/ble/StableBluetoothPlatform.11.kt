/*
 * Forwards BLE L2CAP events from a central device to native transport code through a
 * reference-counted native handle. Each event method captures this instance and posts work with
 * runOnHandlerThread. That work borrows the handle through use and passes the central UUID as a
 * pointer built inside memScoped. The handle is the only shared state, and its release callback
 * frees the native transport handle.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.talveno.dittoffi.ble_central_l2cap_data_available
import com.talveno.dittoffi.ble_central_l2cap_ready_to_send
import com.talveno.dittoffi.ditto_ble_transport_free_handle
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.dittoffi.memScoped
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import java.io.Closeable
import java.util.UUID

/**
 * The annotation turns off lint's MissingPermission check for the Bluetooth calls in this class.
 */
@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform(
    rawHandle: CPointer<TransportHandle_BlePlatformEvent>,
) : Closeable, ArcStableReference.Owner {

    // Frees the native transport handle once the last reference is released.
    private val handle: MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>> =
        MutableArcClosable(rawHandle) { ditto_ble_transport_free_handle(it) }

    /**
     * The native call runs inside the block given to runOnHandlerThread, not directly in this
     * method, so its timing depends on that thread.
     */
    fun centralL2capReadyToSend(centralUuid: ByteArray) {
        // Ensure we don't do callbacks into Rust on the calling thread.
        val thisHandle = this@StableBluetoothPlatform
        runOnHandlerThread {
            // The raw pointer is reached only through use on the MutableArcClosable, so native
            // calls go through its reference counting rather than a held pointer.
            thisHandle.handle.use { rawHandle ->
                memScoped {
                    // The UUID pointer is created within memScoped, so native code should not keep
                    // it beyond this call.
                    ble_central_l2cap_ready_to_send(rawHandle, toUByteArray16AllocPointer(centralUuid))
                }
            }
        }
    }

    /**
     * Mirrors centralL2capReadyToSend with the same threading and handle borrowing; only the
     * native function notified differs.
     */
    fun centralL2capDataAvailable(centralUuid: ByteArray) {
        // Ensure we don't do callbacks into Rust on the calling thread.
        val thisHandle = this@StableBluetoothPlatform
        runOnHandlerThread {
            thisHandle.handle.use { rawHandle ->
                memScoped {
                    ble_central_l2cap_data_available(rawHandle, toUByteArray16AllocPointer(centralUuid))
                }
            }
        }
    }

    // --- GATT ---
    private fun findCharacteristic(
        uuid: UUID,
        service: BluetoothGattService,
    ): BluetoothGattCharacteristic? =
        service.characteristics.firstOrNull { it.uuid == uuid }

    companion object
}
