/*
 * Describes a BLE operation that writes payload to the descriptor descriptorUuid on device.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class DescriptorWrite(
    override val device: BluetoothDevice,
    val descriptorUuid: UUID,
    val payload: ByteArray
) : BleClientOperation() {
    /**
     * The data-class default compares a ByteArray by reference, so this compares payload by
     * content instead; two writes with equal bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DescriptorWrite

        if (device != other.device) return false
        if (descriptorUuid != other.descriptorUuid) return false
        return payload.contentEquals(other.payload)
    }

    /**
     * Uses contentHashCode so equal payloads hash alike, keeping this consistent with equals.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + descriptorUuid.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
