/*
 * Operation to open an L2CAP socket to device on the given PSM.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

data class ConnectL2CapSocket(
    override val device: BluetoothDevice,
    val psm: Int
) : BleClientOperation()
