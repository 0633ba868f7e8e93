/*
 * Client operation asking for the given MTU on one device.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

internal data class MtuRequest(override val device: BluetoothDevice, val mtu: Int) : BleClientOperation()
