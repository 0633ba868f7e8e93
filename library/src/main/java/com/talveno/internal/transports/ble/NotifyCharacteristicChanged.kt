/*
 * Server operation carrying a characteristic notification payload for one device. The equals and
 * hashCode overrides compare the payload by content, whereas the data class default would compare
 * the ByteArray by identity.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic

data class NotifyCharacteristicChanged(
    val device: BluetoothDevice,
    val characteristic: BluetoothGattCharacteristic,
    val confirm: Boolean,
    val data: ByteArray
) : BleServerOperation() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NotifyCharacteristicChanged

        if (device != other.device) return false
        if (characteristic != other.characteristic) return false
        if (confirm != other.confirm) return false
        // contentEquals makes two operations with equal bytes in different arrays compare equal.
        return data.contentEquals(other.data)
    }

    /**
     * Uses contentHashCode so objects that are equal by content also share a hash code.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristic.hashCode()
        result = 31 * result + confirm.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
