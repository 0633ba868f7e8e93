/*
 * Client operation asking that one device prefer the 2M PHY.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothDevice

internal data class Prefer2MPhy(override val device: BluetoothDevice) : BleClientOperation()
