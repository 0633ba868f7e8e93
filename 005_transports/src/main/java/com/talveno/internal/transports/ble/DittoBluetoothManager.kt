package com.talveno.internal.transports.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Class that encapsulates any Bluetooth-related information and state in single place.
 */
internal class DittoBluetoothManager(internal val context: Context, rawDittoHandle: CPointer<CDitto>) {
  /**
   * The native handle is not owned here; each use must tryAcquire it and release it afterwards,
   * since the instance may already be gone.
   */
  private val unownedDittoHandle = UnownedCPointer(rawDittoHandle)
  internal var bluetoothPlatform: StableBluetoothPlatform? = null

  /**
   * Receiver registration, delayed restarts and platform notifications all run on this one thread,
   * in posting order.
   */
  private val backgroundThread = HandlerThread("ditto-ble").apply { start() }
  internal val handler = Handler(backgroundThread.looper)

  /**
   * User has expressed an intent to allow BLE to be turned on.
   */
  internal var bleRequestedByUser = false
    @JvmName("setBleRequestedByUser") set

  /**
   * Coarse flag for whether BLE is enabled at the OS level. A BLE connection may still be disallowed if we can't get
   * the appropriate permissions from the user.
   */
  @Volatile
  internal var bleEnabled = false
  /**
   * Only changed inside the delayed reset task on the handler thread; used for logging.
   */
  private var platformResets = 0

  private var receiver: BroadcastReceiver? = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        when (state) {
          BluetoothAdapter.STATE_OFF -> {
            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_OFF")
          }
          BluetoothAdapter.STATE_TURNING_OFF -> {
            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_TURNING_OFF")
            // Client and server are stopped while the adapter is still turning off; STATE_OFF
            // itself only logs.
            bleEnabled = false
            reportDisabled()
            bluetoothPlatform?.disableClient()
            bluetoothPlatform?.disableServer()
          }
          BluetoothAdapter.STATE_ON -> {
            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_ON")
            bleEnabled = true
            // BLE takes some time to actually come online and completely ready to go,
            // so wait a little bit before starting.
            handler.postDelayed({
              // The platform is read when the task runs, so a stop() during the delay leaves
              // nothing to enable.
              bluetoothPlatform?.enableClient()
              bluetoothPlatform?.enableServer()
            }, START_DELAY_MS)
          }
          BluetoothAdapter.STATE_TURNING_ON -> {
            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_TURNING_ON")
          }
        }
      }
    }
  }

  /**
   * User consent alone is not enough while the adapter is off.
   */
  internal val isBleAllowed
    get() = bleRequestedByUser && bleEnabled

  init {
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val adapter = bluetoothManager.adapter
    // A missing adapter counts as disabled; later changes arrive through the receiver.
    bleEnabled = (adapter?.state == BluetoothAdapter.STATE_ON)

    // Register the adapter state receiver from the background thread.
    handler.post {
      context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }
  }

  /**
   * Close the manager & release any OS resources, listeners, or stop any worker threads.
   */
  fun close() {
    // Posted so unregistering follows the queued registration; quitSafely still runs due messages
    // but drops pending delayed restarts.
    handler.post {
      receiver?.let { context.unregisterReceiver(it) }
      receiver = null
      backgroundThread.quitSafely()
    }
  }

  fun stop() {
    InternalDittoLog.i(TAG, "Stopping BLE systems")
    val platform = bluetoothPlatform
    if (platform != null) {
      platform.close()
      bluetoothPlatform = null
    }
  }

  fun start() {
    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val bluetoothAdapter = bluetoothManager?.adapter
    if (bluetoothAdapter != null) {
      InternalDittoLog.i(TAG, "Starting BLE systems")

      // An existing platform is reused, so repeated start() calls register the transport only
      // once.
      val platform = bluetoothPlatform ?: run {
        // create the Bluetooth platform
        val platform = StableBluetoothPlatform(this)
        // set the context used by the platform
        platform.setContext(context)
        bluetoothPlatform = platform
        // register the BLE transport with the native Ditto instance, if it is still alive
        unownedDittoHandle.tryAcquire()?.run {
          try {
            bluetoothPlatform?.addBleTransport(this)
            Unit
          } finally {
            // In finally so a failed registration still releases the handle.
            unownedDittoHandle.release()
          }
        }
      }
    } else {
      InternalDittoLog.e(TAG, "BluetoothAdapter is null")
    }
  }

  /**
   * Disables the Bluetooth client and server, then re-enables them after a delay.
   */
  fun requestReset() {
    // Disabling is immediate on the caller's thread; re-enabling runs one second later on the
    // handler thread, once per call.
    bluetoothPlatform?.disableClient()
    bluetoothPlatform?.disableServer()
    handler.postDelayed({
      platformResets++
      InternalDittoLog.w(TAG,
        "Restarting bluetooth platform; number of resets since app start: $platformResets")
      bluetoothPlatform?.enableClient()
      bluetoothPlatform?.enableServer()
    }, RESTART_DELAY_MS)
  }

  /**
   * Asynchronously notifies the Bluetooth platform that it has been disabled and to update its state
   */
  fun reportDisabled() {
    handler.post {
      bluetoothPlatform?.reportDisabled()
    }
  }

  /**
   * Asynchronously notifies the Bluetooth platform to refresh its permissions
   */
  fun refreshPermissions() {
    handler.post {
      bluetoothPlatform?.refreshPermissions()
    }
  }

  private companion object {
    private const val TAG = "DittoBluetoothManager"
    private const val START_DELAY_MS = 500L
    private const val RESTART_DELAY_MS = 1000L
  }
}
