/*
 * Sealed base for client operations, each aimed at one BluetoothDevice.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

internal sealed class BleClientOperation {
    abstract val device: BluetoothDevice
}
