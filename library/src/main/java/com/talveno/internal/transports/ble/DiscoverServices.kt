package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

/**
 * Internal BLE operation scheduled on the client queue to discover GATT services for a connected device.
 */
internal data class DiscoverServices(
    override val device: BluetoothDevice,
) : BleClientOperation()
