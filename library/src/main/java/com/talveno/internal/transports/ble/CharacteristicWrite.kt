/*
 * Describes a BLE operation that writes payload to the characteristic characteristicUuid on
 * device, using writeType.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class CharacteristicWrite(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
    val writeType: Int,
    val payload: ByteArray
) : BleClientOperation() {
    /**
     * Compares payload by content rather than by reference. A different writeType makes two
     * otherwise identical writes unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CharacteristicWrite

        if (device != other.device) return false
        if (characteristicUuid != other.characteristicUuid) return false
        if (writeType != other.writeType) return false
        return payload.contentEquals(other.payload)
    }

    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicUuid.hashCode()
        // writeType is already an Int, so it is folded in directly.
        result = 31 * result + writeType
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
