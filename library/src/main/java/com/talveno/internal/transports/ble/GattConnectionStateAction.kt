package com.talveno.internal.transports.ble

/**
 * Action to take in response to a change in GATT connection state
 */
internal sealed class GattConnectionStateAction {
  /**
   * Device connected successfully and the device is a known instance - proceed with service/PHY updates and
   * notifying the platform of its new state from [DeviceConnecting] to [DeviceConnected]
   */
  object ProceedWithConnection : GattConnectionStateAction()

  /**
   * Device connection state changed and the state changed callback should be ignored
   */
  object Ignore : GattConnectionStateAction()

  /**
   * Device transitioned into disconnecting state, await the disconnect before cleaning up
   */
  object AwaitDisconnect : GattConnectionStateAction()

  /**
   * Unknown (duplicate) GATT instance that connected - disconnect it
   */
  object DisconnectDuplicateGatt : GattConnectionStateAction()

  /**
   * Known GATT instance which hit an error and needs to be disconnected
   */
  data class DisconnectDueToError(val status: Int) : GattConnectionStateAction()

  /**
   * Device transitioned to disconnected state in some capacity that should be cleaned up
   *
   * Endpoint not connected case (isKnownGatt = true)
   * - Always need to update client state
   * - May need to notify platform if we were mid-connection
   *
   * Duplicate GATT / disconnect (isKnownGatt = false)
   * - BLE refused the connection outright
   * - Just close the GATT instance
   */
  data class CleanUpDisconnected(val wasError: Boolean, val status: Int, val isKnownGatt: Boolean) : GattConnectionStateAction()
}
