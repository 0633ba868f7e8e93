/*
 * Operation turning off notifications for characteristic characteristicUuid on device.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class DisableNotifications(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID
) : BleClientOperation()
