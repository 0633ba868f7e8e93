@file:JvmName("GattConnectionStateActionKt")

package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothProfile

/**
 * Status code of a successful GATT operation, as received from the connection callback
 */
const val GATT_SUCCESS = 0

/**
 * Determines action to take from [BluetoothGattCallback.onConnectionStateChange] based on [newState],
 * [status], and whether the client/GATT is a known client
 *
 * @param newState the new connection state reported from the Connection Change callback [BluetoothGattCallback.onConnectionStateChange]
 * @param status the connection status reported back from the connection attempt from [BluetoothGattCallback.onConnectionStateChange]
 * @param isKnownGatt whether the GATT instance reported back by the callback is known and was the result of a callback to [BluetoothDevice.connectGatt]
 *
 * @return An action to take as part of handling the [BluetoothGattCallback.onConnectionStateChange] callback
 *
 */
internal fun resolveGattConnectionStateAction(
  status: Int, newState: Int, isKnownGatt: Boolean
): GattConnectionStateAction {

  // ALWAYS clean up our GATT when disconnecting
  if (newState == BluetoothProfile.STATE_DISCONNECTED) {
    // Disconnected takes precedence over any status, so cleanup always happens; a non-success
    // status is only recorded as wasError.
    return GattConnectionStateAction.CleanUpDisconnected(
      wasError = status != GATT_SUCCESS,
      status = status,
      isKnownGatt = isKnownGatt
    )
  }

  // Any other state with a failing status disconnects, known GATT or not.
  if (status != GATT_SUCCESS) {
    return GattConnectionStateAction.DisconnectDueToError(status)
  }

  // for duplicate GATT instances, only act when connected
  if (!isKnownGatt) {
    // An unknown GATT is acted on only once fully connected; other states are ignored.
    return when (newState) {
      BluetoothProfile.STATE_CONNECTED -> {
        GattConnectionStateAction.DisconnectDuplicateGatt
      }

      else -> GattConnectionStateAction.Ignore
    }
  }

  // known client / GATT
  return when (newState) {
    BluetoothProfile.STATE_CONNECTING -> {
      // still connecting; wait for the connected state
      GattConnectionStateAction.Ignore
    }

    BluetoothProfile.STATE_CONNECTED -> {
      // on connection; proceed with making updates to endpoint
      GattConnectionStateAction.ProceedWithConnection
    }

    // No cleanup yet; the DISCONNECTED callback, handled first above, does it.
    BluetoothProfile.STATE_DISCONNECTING -> {
      // actual cleanup when DISCONNECTED is reached only
      GattConnectionStateAction.AwaitDisconnect
    }

    else -> GattConnectionStateAction.Ignore
  }
}

/**
 * Determines action to take from [BluetoothGatt.disconnect] based on whether the device is still connecting,
 * e.g. if isStillConnecting is true then we should clean up later rather than right away
 *
 * @param isStillConnecting whether the device was still connecting at time of call to disconnect()
 * @return An action to take as part of [BluetoothGatt.disconnect]
 */
internal fun resolveGattDisconnectAction(isStillConnecting: Boolean): GattDisconnectAction {
  // Still connecting: cleanup is deferred rather than done immediately.
  return if (isStillConnecting) {
    GattDisconnectAction.CleanUpStillConnecting
  } else {
    GattDisconnectAction.GracefulDisconnect
  }
}
