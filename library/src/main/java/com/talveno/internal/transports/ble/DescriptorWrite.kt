/*
 * Describes one queued BLE client operation that writes a payload to a descriptor under a given
 * characteristic on a device, and defines equality and hashing over the payload's bytes.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

internal data class DescriptorWrite(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
    val descriptorUuid: UUID,
    val payload: ByteArray,
) : BleClientOperation() {
    /**
     * A data class compares ByteArray fields by reference, so contentEquals here makes two writes
     * with identical bytes equal, and hashCode uses contentHashCode so that equal operations also
     * hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DescriptorWrite

        if (device != other.device) return false
        if (characteristicUuid != other.characteristicUuid) return false
        if (descriptorUuid != other.descriptorUuid) return false
        if (!payload.contentEquals(other.payload)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicUuid.hashCode()
        result = 31 * result + descriptorUuid.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
