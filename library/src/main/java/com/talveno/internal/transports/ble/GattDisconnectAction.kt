package com.talveno.internal.transports.ble

/**
 * Action to take as a result of calling [BluetoothGatt.disconnect]
 */
internal sealed class GattDisconnectAction {

  /**
   * The device was still connecting when asked to disconnect; resume the clean up asynchronously
   * instead of shutting down right away.
   */
  object CleanUpStillConnecting : GattDisconnectAction()

  /**
   * Expected disconnection and we can shutdown right away
   */
  object GracefulDisconnect : GattDisconnectAction()
}
