package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

// Disconnect from peripheral
data class Disconnect(
    override val device: BluetoothDevice,
) : BleClientOperation()
