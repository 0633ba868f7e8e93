/*
 * Owns a dedicated background thread and handler, tracks whether the Bluetooth adapter is on
 * through a state-change broadcast receiver, and creates or closes a StableBluetoothPlatform tied
 * to the Ditto handle. Receiver registration, delayed enabling, resets, permission refreshes and
 * disabled reports are posted to the handler, so resetRateState and platformResets are touched
 * only on that thread. start and stop run on the caller's thread. Adapter changes and requestReset
 * disable the client and server and re-enable them after a delay, and on API 33+ resets pass
 * through a backoff check first.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import com.talveno.dittoffi.jvm.CDitto
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.UnownedCPointer
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Class for managing the Bluetooth platform used by connectivity.
 */
@SuppressLint("MissingPermission")
public class DittoBluetoothManager internal constructor(
    internal val context: Context,
    rawDittoHandle: CPointer<CDitto>,
) {
    /**
     * start only uses the handle between a successful tryAcquire and the matching release.
     */
    private val unownedDittoHandle = UnownedCPointer(rawDittoHandle)

    /**
     * The thread is started at once so its looper exists when handler is built on the next line;
     * close quits it.
     */
    private val backgroundThread =
        HandlerThread("ditto-ble").apply {
            start()
        }
    internal val handler = Handler(backgroundThread.looper)

    /**
     * Only read and written inside handler callbacks, and used just for the reset log message.
     */
    private var platformResets: Int = 0
    /**
     * Null until start succeeds and again after stop; every call site uses ?., so calls made while
     * it is null do nothing.
     */
    internal var bluetoothPlatform: StableBluetoothPlatform? = null

    @set:JvmName("setBleRequestedByUser")
    internal var bleRequestedByUser: Boolean = false

    /**
     * Record of when ResetBluetoothPlatform calls happened in this process, for Android 13+
     * client-connect rate-limiting. Confined to `handler` thread. See [ResetRateState].
     */
    private var resetRateState: ResetRateState = ResetRateState()

    /**
     * A callback which is notified about bluetooth startup / shutdown / etc.
     */
    private var receiver: BroadcastReceiver? =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // A missing extra yields BluetoothAdapter.ERROR, which matches no branch and
                    // is ignored.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_ON")
                            bleEnabled = true

                            // Enabling waits START_DELAY_MS (500 ms) on the handler; clearing
                            // resetRateState inside that callback keeps the state confined to the
                            // handler thread.
                            handler.postDelayed(
                                {
                                    // Reset the client-connect backoff history and initialize both
                                    // client and server.
                                    resetRateState = ResetRateState()
                                    bluetoothPlatform?.enableClient()
                                    bluetoothPlatform?.enableServer()
                                },
                                START_DELAY_MS,
                            )
                        }

                        BluetoothAdapter.STATE_TURNING_ON -> InternalDittoLog.i(TAG, "BluetoothAdapter STATE_TURNING_ON")

                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            InternalDittoLog.i(TAG, "BluetoothAdapter STATE_TURNING_OFF")
                            // bleEnabled drops first so isBleAllowed turns false before anything
                            // else; the disable calls run directly in onReceive rather than being
                            // posted to handler.
                            bleEnabled = false
                            reportDisabled()
                            bluetoothPlatform?.disableClient()
                            bluetoothPlatform?.disableServer()
                        }

                        BluetoothAdapter.STATE_OFF -> InternalDittoLog.i(TAG, "BluetoothAdapter STATE_OFF")
                    }
                }
            }
        }

    /**
     * If no supported bluetooth adapter exists, then this will be false. Otherwise if bluetooth is off
     * it will be false. Otherwise it will be true.
     */
    @Volatile
    internal var bleEnabled: Boolean

    init {
        val adapter = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetooth = adapter.adapter
        // The starting value comes from the adapter's current state because the receiver only
        // reports later changes; a device with no adapter starts false.
        bleEnabled = bluetooth != null && bluetooth.state == BluetoothAdapter.STATE_ON
        // Registration is posted, so a close posted afterwards is queued behind it and
        // unregistering follows registering.
        handler.post {
            val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(receiver, intentFilter)
        }
    }

    public fun close() {
        handler.post {
            // Nulling receiver stops a second close from unregistering twice; quitSafely lets
            // messages that are already due finish first.
            receiver?.let { context.unregisterReceiver(it) }
            receiver = null
            backgroundThread.quitSafely()
        }
    }

    /**
     * Whether BLE was requested by the user and is enabled.
     */
    internal val isBleAllowed: Boolean get() = bleRequestedByUser && bleEnabled

    /**
     * Runs on the caller's thread, not on handler; a later start builds a fresh platform.
     */
    public fun stop() {
        InternalDittoLog.i(TAG, "Stopping BLE systems")
        bluetoothPlatform?.close()
        bluetoothPlatform = null
    }

    public fun start() {
        val bluetooth = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (bluetooth == null) {
            InternalDittoLog.e(TAG, "BluetoothAdapter is null")
            return
        }
        InternalDittoLog.i(TAG, "Starting BLE systems")

        // The platform and its transport are created only once, so repeated start calls while one
        // exists add nothing.
        if (bluetoothPlatform == null) {
            bluetoothPlatform =
                StableBluetoothPlatform(this).apply {
                    setContext(context)
                }

            // If the handle can't be acquired, the platform exists but gets no BLE transport; the
            // finally block releases the handle even when addBleTransport throws.
            unownedDittoHandle.tryAcquire()?.let {
                try {
                    bluetoothPlatform?.addBleTransport(it)
                } finally {
                    unownedDittoHandle.release()
                }
            }
        }
    }

    /**
     * Resets the bluetooth platform by disabling and then re-enabling the client and server.
     */
    public fun requestReset() {
        handler.post {
            // On API 33+ each reset is checked against the backoff history: Suppressed skips both
            // the disable and the re-enable, while Allowed stores the updated state.
            if (Build.VERSION.SDK_INT >= 33) {
                val decision = classifyResetRequest(SystemClock.elapsedRealtime(), resetRateState)
                when (decision) {
                    is ResetDecision.Suppressed -> {
                        InternalDittoLog.w(
                            TAG,
                            "Suppressing BLE platform reset (SDK ${Build.VERSION.SDK_INT}): " +
                                "${decision.remainingMs}ms remaining in backoff window",
                        )
                        return@post
                    }
                    is ResetDecision.Allowed -> resetRateState = decision.nextState
                }
            }

            // Client and server are disabled at once and re-enabled RESTART_DELAY_MS (1000 ms)
            // later on the same thread, so a full reset takes about one second.
            bluetoothPlatform?.disableClient()
            bluetoothPlatform?.disableServer()

            handler.postDelayed(
                {
                    platformResets += 1
                    InternalDittoLog.w(
                        TAG,
                        "Restarting bluetooth platform; number of resets since app start: $platformResets",
                    )
                    bluetoothPlatform?.enableClient()
                    bluetoothPlatform?.enableServer()
                },
                RESTART_DELAY_MS,
            )
        }
    }

    /**
     * Also called from the STATE_TURNING_OFF branch; posting keeps the platform call on the
     * handler thread.
     */
    public fun reportDisabled() {
        handler.post {
            bluetoothPlatform?.reportDisabled()
        }
    }

    /**
     * Asks the bluetooth platform to sync its permission state with the current state of the
     * Android permission system.
     */
    public fun refreshPermissions() {
        handler.post {
            bluetoothPlatform?.refreshPermissions()
        }
    }

    /**
     * START_DELAY_MS is the wait after STATE_ON, and RESTART_DELAY_MS is the gap between disabling
     * and re-enabling in requestReset.
     */
    private companion object {
        private const val TAG = "DittoBluetoothManager"
        private const val START_DELAY_MS = 500L
        private const val RESTART_DELAY_MS = 1000L
    }
}
