/*
 * Connects the native BLE transport to the Android Bluetooth stack through four managers (GATT
 * server, advertising, GATT client and scanning) that share one BlePlatformContext and call each
 * other through lambdas. The native core calls the thin forwarding methods through callback tables
 * that addBleTransport registers. The handle returned by that registration lets the events object
 * report state back to the core. Most event and control paths hop onto the handler thread via
 * runOnHandlerThread, and a one-second timer drives the client watchdog. close marks the context
 * closed, then posts the teardown of the managers, the timer and the events.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import com.talveno.dittoffi.BleClientCallbacks
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.BleServerCallbacks
import com.talveno.dittoffi.DITTOFFI_TRANSPORTS_BLE_WARM_GATT_CACHE_ENABLED_NAME
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.SendResult
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.dittoffi_ditto_get_system_parameter_bool
import com.talveno.dittoffi.ditto_add_ble_transport
import com.talveno.dittoffi.ditto_ble_transport_free_handle
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.transports.DittoSyncPermissions
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.useContents
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.Timer
import kotlin.UByte
import kotlin.concurrent.timer

/**
 * Holds all of the dependencies defined as vtables, the callback into the native core for them, and
 * prevents them from being garbage collected.
 */
@SuppressLint("MissingPermission")
class StableBluetoothPlatform(private val manager: DittoBluetoothManager) : Closeable, ArcStableReference.Owner {

  /**
   * Context to be used for Android specific functions, like BluetoothGatt APIs.
   */
  @Volatile
  private var context: Context? = null

  /**
   * Starts empty and is filled by addBleTransport with the pointer returned by
   * ditto_add_ble_transport; its free lambda passes that pointer to
   * ditto_ble_transport_free_handle.
   */
  private val handle = MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>>(free = {
    ditto_ble_transport_free_handle(it)
  })

  /**
   * Built on the handle holder itself, so events reach the core through whatever pointer the
   * holder contains when they fire.
   */
  private val events: BlePlatformEvents = FfiBlePlatformEvents(handle)

  /**
   * addBleTransport retains this reference and passes it as the user pointer of both callback
   * tables.
   */
  override val arcStableReference = ArcStableReference(this)

  /**
   * Assigned in the init block rather than here, so the timer cannot start before the managers it
   * ticks exist.
   */
  private var watchdogTimer: Timer

  /**
   * Shared by all four managers; the providers read manager.isBleAllowed and call requestReset at
   * the moment they are used, not once at construction.
   */
  private val platformContext = BlePlatformContext(
    handler = manager.handler,
    events = events,
    isBleAllowedProvider = { manager.isBleAllowed },
    requestResetProvider = { manager.requestReset() },
  )

  /**
   * The lambdas read advertisingManager only when invoked, which is why they can refer to a
   * property declared below this one.
   */
  private val gattServerManager: GattServerManager = GattServerManager(
    context = platformContext,
    onServerReady = { advertisingManager.onServerReady() },
    platformRef = WeakReference(this),
    advertisingState = { advertisingManager.advertisingState },
  )

  private val advertisingManager: AdvertisingManager = AdvertisingManager(
    context = platformContext,
    openServer = { gattServerManager.openServer() },
  )

  /**
   * Looks up peripherals by address in the scanning manager and holds this platform only weakly.
   */
  internal val gattClientManager: GattClientManager = GattClientManager(
    context = platformContext,
    peripheralLookup = { bleScanningManager.deviceForAddress(it) },
    scanningAnnounce = { bleScanningManager.scanningAnnounce() },
    platformRef = WeakReference(this),
  )

  /**
   * Stopping a scan closes every client connection, and the scanner's 2M PHY finding is forwarded
   * to the client manager.
   */
  private val bleScanningManager: BleScanningManager = BleScanningManager(
    context = platformContext,
    onScanStopped = { gattClientManager.closeAllConnections() },
    on2MPhySupportDetermined = { gattClientManager.setUse2MPhy(it) },
  )

  /**
   * Kotlin runs this block after all properties declared above it, so the first tick (initial
   * delay 0) already sees platformContext and gattClientManager.
   */
  init {
    watchdogTimer = initWatchdog()
  }

  fun getManager(): DittoBluetoothManager = manager

  /**
   * The plain field is read by advertisingPermissionsGranted, and the copy in platformContext is
   * read by the managers, so both must be updated.
   */
  fun setContext(context: Context) {
    this.context = context
    platformContext.androidContext = context
  }

  internal fun getAdvertisingState(): OnlineState {
    return advertisingManager.advertisingState
  }

  /**
   * Synchronized on this instance, like writeToPeripheral, so a server notify and a client write
   * never run at the same time on one platform.
   */
  @Synchronized
  internal fun notifyToCentral(
    sendType: BleDataType,
    centralUuid: ByteArray,
    data: ByteArray,
  ): CValue<SendResult> {
    return gattServerManager.notifyToCentral(sendType, centralUuid, data)
  }

  internal fun startAdvertising(serviceUuid: ByteArray, localName: String) {
    advertisingManager.startAdvertising(serviceUuid, localName)
  }

  internal fun enableServer() {
    advertisingManager.enable()
  }

  /**
   * Advertising is stopped before the GATT server is closed, both on the handler thread. A
   * NullPointerException from either step is logged at verbose level instead of escaping the
   * handler.
   */
  internal fun stopAdvertising() {
    platformContext.runOnHandlerThread {
      try {
        advertisingManager.stopAdvertising()
        gattServerManager.close()
      } catch (ex: NullPointerException) {
        InternalDittoLog.v(TAG, "Null pointer in doStopAdvertising {$ex}")
      }
    }
  }

  internal fun disableServer() {
    advertisingManager.disable()
  }

  /**
   * Returns the server manager's integer result unchanged to the native caller.
   */
  internal fun readL2capFromCentral(
    centralUuid: ByteArray,
    data: CValue<DynamicArray<UByteVarOf<UByte>>>,
  ): Int {
    return gattServerManager.readL2capFromCentral(centralUuid, data)
  }

  internal fun sendL2capToCentral(centralUuid: ByteArray, data: ByteArray): Int {
    return gattServerManager.sendL2capToCentral(centralUuid, data)
  }

  internal fun connectPeripheral(peripheralUuid: ByteArray) {
    gattClientManager.connectPeripheral(peripheralUuid)
  }

  internal fun disconnectPeripheral(peripheralUuid: ByteArray) {
    gattClientManager.disconnectPeripheral(peripheralUuid)
  }

  internal fun getScanningState(): OnlineState {
    return bleScanningManager.scanningState
  }

  internal fun startScanning(serviceUuid: ByteArray, announce: String) {
    bleScanningManager.startScanning(serviceUuid, announce)
  }

  internal fun enableClient() {
    bleScanningManager.enable()
  }

  internal fun stopScanning() {
    bleScanningManager.stopScanning()
  }

  internal fun disableClient() {
    bleScanningManager.disable()
  }

  @Synchronized
  internal fun writeToPeripheral(
    sendType: BleDataType,
    peripheralUuid: ByteArray,
    data: ByteArray,
  ): CValue<SendResult> {
    return gattClientManager.writeToPeripheral(sendType, peripheralUuid, data)
  }

  internal fun readL2capFromPeripheral(
    peripheralUuid: ByteArray,
    data: CValue<DynamicArray<UByteVarOf<UByte>>>,
  ): Int {
    return gattClientManager.readL2capFromPeripheral(peripheralUuid, data)
  }

  internal fun sendL2capToPeripheral(peripheralUuid: ByteArray, data: ByteArray): Int {
    return gattClientManager.sendL2capToPeripheral(peripheralUuid, data)
  }

  /**
   * Refresh the state of the transport taking into account Bluetooth permissions.
   */
  fun refreshPermissions() {
    // Restarts scanning by stopping and then starting it. The advertising state is re-reported
    // with Ok only when no Bluetooth server permission is missing; otherwise nothing is reported
    // for advertising.
    platformContext.runOnHandlerThread {
      bleScanningManager.doStopScanning()
      bleScanningManager.doStartScanning()
      if (advertisingPermissionsGranted()) {
        advertisingStateChanged(getAdvertisingState(), TransportCondition.Ok)
      }
    }
  }

  override fun close() {
    // Runs on the caller's thread before the teardown is queued; the teardown is posted to the
    // handler directly, not through runOnHandlerThread.
    platformContext.markClosed()
    platformContext.handler.post {
      gattClientManager.close()
      advertisingManager.close()
      gattServerManager.close()
      bleScanningManager.close()

      // The watchdog is cancelled only after all managers are closed, and the events object is
      // released last.
      watchdogTimer.cancel()

      events.release()
    }
  }

  /**
   * Keeps the current scanning and advertising states but pairs each with the BleDisabled
   * condition.
   */
  fun reportDisabled() {
    platformContext.runOnHandlerThread {
      events.scanningStateChanged(
        state = bleScanningManager.scanningState,
        result = TransportCondition.BleDisabled,
      )
      advertisingStateChanged(
        state = advertisingManager.advertisingState,
        transportCondition = TransportCondition.BleDisabled,
      )
    }
  }

  private fun initWatchdog(): Timer {
    // Non-daemon timer thread that first fires immediately and then every 1000 ms. Each tick only
    // forwards SystemClock.elapsedRealtime() to the client watchdog on the handler thread.
    val timer = timer(
      name = "ditto-ble-watchdog",
      daemon = false,
      initialDelay = 0,
      period = WATCHDOG_PERIOD,
    ) {
      platformContext.runOnHandlerThread {
        gattClientManager.runWatchdogTick(SystemClock.elapsedRealtime())
      }
    }

    return timer
  }

  private fun advertisingPermissionsGranted(): Boolean {
    // Without a context the permission check cannot run, so it logs a warning and answers false.
    val context = this.context ?: run {
      InternalDittoLog.w(TAG, "Context is null, cannot check advertising permissions")
      return false
    }
    val permissions = DittoSyncPermissions(context)
    return bluetoothServerPermissionsGranted(permissions)
  }

  private fun bluetoothServerPermissionsGranted(permissions: DittoSyncPermissions): Boolean =
    permissions.missingBluetoothServerPermissions().isEmpty()

  fun addBleTransport(ditto: CPointer<CDitto>) {
    // The success field of the returned struct is used as the warm GATT cache flag and applied to
    // the client manager before the transport is registered.
    val warmGattCacheEnabled = dittoffi_ditto_get_system_parameter_bool(
      ditto,
      DITTOFFI_TRANSPORTS_BLE_WARM_GATT_CACHE_ENABLED_NAME,
    ).useContents { success }

    gattClientManager.setWarmGattCacheEnabled(warmGattCacheEnabled)

    // Holds an extra retain while the native side takes its own references through the retain and
    // release functions passed below. The finally block drops that extra retain even if
    // registration throws.
    val platform = arcStableReference.retain()
    try {
      with(ArcStableReference.StableReferenceUsageScope) {
        val clientCallbacks = BleClientCallbacks.cValue(
          startScanning = getStableBluetoothPlatformStartScanning_cptr(),
          stopScanning = getStableBluetoothPlatformStopScanning_cptr(),
          getScanningState = getStableBluetoothPlatformGetScanningState_cptr(),
          connectPeripheral = stableBluetoothPlatformConnectPeripheral_cptr,
          disconnectPeripheral = stableBluetoothPlatformDisconnectPeripheral_cptr,
          writeToPeripheral = stableBluetoothPlatformWriteToPeripheral_cptr,
          readL2capFromPeripheral = getStableBluetoothPlatformReadL2capFromPeripheral_cptr(),
          sendL2capToPeripheral = getStableBluetoothPlatformSendL2capToPeripheral_cptr(),
        )
        val serverCallbacks = BleServerCallbacks.cValue(
          startAdvertising = getStableBluetoothPlatformStartAdvertising_cptr(),
          stopAdvertising = getStableBluetoothPlatformStopAdvertising_cptr(),
          getAdvertisingState = stableBluetoothPlatformGetAdvertisingState_cptr,
          notifyToCentral = getStableBluetoothPlatformNotifyToCentral_cptr(),
          readL2capFromCentral = getStableBluetoothPlatformReadL2capFromCentral_cptr(),
          sendL2capToCentral = getStableBluetoothPlatformSendL2capToCentral_cptr(),
        )

        // The same platform pointer serves as the context for both the client and the server
        // callback tables.
        handle.set(
          ditto_add_ble_transport(
            ditto,
            clientCallbacks,
            platform.asCPointer(),
            serverCallbacks,
            platform.asCPointer(),
            retain,
            release,
          ),
        )
      }
    } finally {
      arcStableReference.release()
    }
  }

  /**
   * Each L2CAP notification is forwarded to the core on the handler thread with only the peer
   * UUID.
   */
  fun peripheralL2capReadyToSend(peripheralUuid: ByteArray) {
    platformContext.runOnHandlerThread {
      events.peripheralL2capReadyToSend(
        peripheralUuid = peripheralUuid,
      )
    }
  }

  fun peripheralL2capDataAvailable(peripheralUuid: ByteArray) {
    platformContext.runOnHandlerThread {
      events.peripheralL2capDataAvailable(
        peripheralUuid = peripheralUuid,
      )
    }
  }

  /**
   * Does not switch threads; both callers, refreshPermissions and reportDisabled, already run it
   * inside runOnHandlerThread.
   */
  private fun advertisingStateChanged(state: OnlineState, transportCondition: TransportCondition) {
    events.advertisingStateChanged(state, transportCondition)
  }

  /**
   * Mirrors the peripheral variants for the server side, keyed by the central's UUID.
   */
  fun centralL2capReadyToSend(centralUuid: ByteArray) {
    platformContext.runOnHandlerThread {
      events.centralL2capReadyToSend(
        centralUuid = centralUuid,
      )
    }
  }

  fun centralL2capDataAvailable(centralUuid: ByteArray) {
    platformContext.runOnHandlerThread {
      events.centralL2capDataAvailable(
        centralUuid = centralUuid,
      )
    }
  }

  companion object {
    private const val TAG = "StableBluetoothPlatform"

    // One second watchdog
    private const val WATCHDOG_PERIOD = 1000L
  }
}
