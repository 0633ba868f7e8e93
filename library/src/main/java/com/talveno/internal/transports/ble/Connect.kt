/*
 * Operation to connect to device, carrying a Context with it.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice
import android.content.Context

data class Connect(
    override val device: BluetoothDevice,
    val context: Context
) : BleClientOperation()
