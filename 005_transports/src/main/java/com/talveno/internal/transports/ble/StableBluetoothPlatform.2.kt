/*
 * Sends BLE notifications from a GATT server to subscribed centrals and stores advertising
 * settings. notifyToCentral finds the central in heardCentrals by an address built from its UUID
 * bytes and picks a characteristic by packet type. It then posts the notification to the handler
 * thread and returns at once. Work on the server and advertising state runs on that handler
 * thread, and the volatile fields let other threads see values written there.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.SendResult
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.cValue
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform : Closeable, ArcStableReference.Owner {
    private val manager: DittoBluetoothManager

    private val readCharacteristic: BluetoothGattCharacteristic
    private val controlCharacteristic: BluetoothGattCharacteristic

    // Server and advertising state
    private var gattServer: BluetoothGattServer?
    @Volatile private var isAdvertising: Boolean = false
    @Volatile private var serviceUuid: ByteArray? = null
    @Volatile private var advertisingAnnounce: String = ""
    /**
     * Keyed by the address string from makeAddressFromUuidBytes; a concurrent map lets
     * notifyToCentral look up centrals without extra locking.
     */
    private val heardCentrals = ConcurrentHashMap<String, BluetoothDevice>()

    @Suppress("DEPRECATION")
    @Synchronized
    internal fun notifyToCentral(
        sendType: BleDataType,
        centralUuid: ByteArray,
        data: ByteArray,
    ): CValue<SendResult> {
        // accepted is always true. wait_for_ready is false when nothing was queued (unknown
        // central or no server) and true once the notification is posted.
        fun readSendResult(waitForReady: Boolean): CValue<SendResult> =
            cValue {
                accepted = true
                wait_for_ready = waitForReady
            }

        val central = heardCentrals[makeAddressFromUuidBytes(centralUuid)]
            ?: return readSendResult(false)

        if (gattServer == null) {
            return readSendResult(false)
        }

        // Control packets go down the control read characteristic, everything else down the regular one
        val sendCharacteristic = when (sendType) {
            BleDataType.Control -> controlCharacteristic
            else -> readCharacteristic
        }

        // Notify on the handler thread
        runOnHandlerThread {
            // The value is null if gattServer became null after the check above but before this
            // block ran; the check below treats null as a failure.
            val sendResult :Int? = try {
                gattServer?.notifyCharacteristicChangedCompat(central, sendCharacteristic, false, data)
            } catch (exc: NullPointerException) {
                // An internal NullPointerException is taken to mean the central unsubscribed
                InternalDittoLog.w("StableBluetoothPlatform", "System-generated exception notifyToCentral - assume unsubscribed: $exc")
                // Int.MAX_VALUE is never SUCCESS, so the check below marks the central
                // unsubscribed.
                Int.MAX_VALUE
            } catch (exc: RuntimeException) {
                if (isDeadSystemException(exc)) {
                    InternalDittoLog.w("StableBluetoothPlatform", "DeadSystemException in notifyToCentral: $exc")
                    // The reset is requested before the central is marked unsubscribed.
                    manager.requestReset()
                    Int.MAX_VALUE
                } else throw exc
            }
            if (sendResult == null || sendResult != BluetoothStatusCodes.SUCCESS) {
                // Failed! Assume the central unsubscribed
                centralUnsubscribed(centralUuid)
            }
        }
        // Returns before the notification runs, so a send failure shows up only through
        // centralUnsubscribed.
        return readSendResult(true)
    }

    internal fun startAdvertising(serviceUuid: ByteArray, localName: String) {
        runOnHandlerThread {
            // All three fields are set before doStartAdvertising so it sees the new UUID and name.
            isAdvertising = true
            this.serviceUuid = serviceUuid
            advertisingAnnounce = localName
            doStartAdvertising()
        }
    }

    internal fun enableServer() {
        runOnHandlerThread {
            // Reports the current advertisingState with condition Ok, on the handler thread.
            advertisingStateChanged(advertisingState, TransportCondition.Ok)
        }
    }

}
