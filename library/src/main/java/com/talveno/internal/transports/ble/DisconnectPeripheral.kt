/*
 * Server-side BLE operation value holding one device; data-class equality compares that device
 * alone.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

data class DisconnectPeripheral(
    val device: BluetoothDevice
) : BleServerOperation()
