package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

/*
    Represents operations a BLE client performs against a remote device,
    such as connecting, reading, writing or enabling notifications.
 */
sealed class BleClientOperation {
    /**
     * Each operation targets exactly one remote device.
     */
    abstract val device: BluetoothDevice
}
