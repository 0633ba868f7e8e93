/*
 * Client-side BLE operation value pairing a device with one characteristic UUID; equality compares
 * both.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import java.util.UUID

data class EnableNotifications(
    override val device: BluetoothDevice,
    val characteristicUuid: UUID,
) : BleClientOperation()
