/*
 * Server operation holding one BluetoothGattService; equality compares that service.
 */
package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothGattService

internal data class AddService(
    val service: BluetoothGattService
) : BleServerOperation()
