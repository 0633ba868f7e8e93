/*
 * Operation reading descriptor descriptorUuid from device; default data-class equality applies.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class DescriptorRead(
    override val device: BluetoothDevice,
    val descriptorUuid: UUID,
) : BleClientOperation()
