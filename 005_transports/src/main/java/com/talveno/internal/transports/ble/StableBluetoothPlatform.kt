/*
 * Holds the Android side of a Bluetooth LE transport: a GATT server with six characteristics,
 * advertising and scanning state, GATT client connections, and L2CAP channels for both roles.
 * Peers are tracked in concurrent maps, most of them keyed by address string. Events pass through
 * a CPointer-based handle that forwards to handleBlePlatformEvent, and arcStableReference ties
 * this object into ArcStableReference. The adapter is looked up through the context each time it
 * is read, so setContext must be called before any code that needs the adapter. Construction
 * builds the watchdog timer through initWatchdog and then copies the manager's handler.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.internal.InternalDittoLog
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import java.io.Closeable
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

/**
 * Lint's missing-permission check is turned off for the whole class, so Bluetooth calls added here
 * get no lint warning about runtime permissions.
 */
@SuppressLint("MissingPermission")
class StableBluetoothPlatform(val manager: DittoBluetoothManager) : Closeable, ArcStableReference.Owner {

    /**
     * Volatile because setContext may run on a different thread from the code that reads adapter.
     */
    @Volatile
    private var context: Context? = null

    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    private var serverCallback: BluetoothGattServerCallback? = null
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * The advertising-set fields need API 26 (O), the same value as BLE_ADVANCED_SUPPORT_VERSION.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private var adsetCallback: AdvertisingSetCallback? = null
    @RequiresApi(Build.VERSION_CODES.O)
    private var advertisingSet: AdvertisingSet? = null
    @Volatile
    private var advertisingAnnounce: String = ""

    /**
     * The lambda takes the wrapped CPointer and passes its ptr to handleBlePlatformEvent.
     */
    private val handle =
        MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>> { handleBlePlatformEvent(it.ptr) }
    override val arcStableReference: ArcStableReference<StableBluetoothPlatform> = ArcStableReference(this)

    // Characteristics exposed by the GATT server
    private val readChar = BluetoothGattCharacteristic(
        CHAR_UUID_READ,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        // A central subscribes to notifications on a notify characteristic by writing this client
        // configuration descriptor, so the descriptor needs write permission as well as read
        // permission.
        addDescriptor(
            BluetoothGattDescriptor(
                CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
    }
    private val controlReadChar = BluetoothGattCharacteristic(
        CHAR_UUID_CONTROL_READ,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(
            BluetoothGattDescriptor(
                CCC_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
    }
    /**
     * Both data-write characteristics accept writes without response. announceChar uses
     * acknowledged writes instead.
     */
    private val writeChar = BluetoothGattCharacteristic(
        CHAR_UUID_WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val controlWriteChar = BluetoothGattCharacteristic(
        CHAR_UUID_CONTROL_WRITE,
        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val announceChar = BluetoothGattCharacteristic(
        CHAR_UUID_ANNOUNCE,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )

    /**
     * psmChar is the only characteristic here that a central can read directly rather than receive
     * through notifications.
     */
    private val psmChar = BluetoothGattCharacteristic(
        CHAR_UUID_PSM,
        BluetoothGattCharacteristic.PROPERTY_READ,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    
    // L2CAP connections for GATT server
    private val serverL2capChannels =
        ConcurrentHashMap<String, L2capConnection>()
    /**
     * The L2CAP server fields need API 29 (Q), matching L2CAP_SUPPORT_VERSION.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private var l2capServer: BluetoothServerSocket? = null
    @RequiresApi(Build.VERSION_CODES.Q)
    private var l2capServerThread: Thread? = null
    
    // Keep track of heard centrals
    private val heardCentrals = ConcurrentHashMap<String, BluetoothDevice>()
    private val centralMTUs = ConcurrentHashMap<String, Int>()

    // Track which centrals have a pending L2CAP connection
    private val pendingCentralL2CapConnections =
        ConcurrentHashMap<String, kotlin.Boolean>()  // keyed by address

    @Volatile
    private var isAdvertising: kotlin.Boolean = false

    private var scanCallback: ScanCallback? = null
    private var gattCallback: BluetoothGattCallback? = null
    @Volatile
    private var scanningAnnounce: String = ""

    private val clientL2capChannels: ConcurrentHashMap<String, L2capConnection> =
    ConcurrentHashMap()
    // Keep track of heard peripherals
    private val heardPeripherals = ConcurrentHashMap<String, BluetoothDevice>()
    private val peripheralMTUs = ConcurrentHashMap<String, Int>()
    // Control notification descriptors, keyed by string
    private val controlNotifyDescriptors = ConcurrentHashMap<String, BluetoothGattDescriptor>()

    @Volatile
    private var isScanning: kotlin.Boolean = false
    @Volatile
    private var scanningRequested: kotlin.Boolean = false
    @Volatile
    private var use2MPhy: kotlin.Boolean = false

    /**
     * These are internal so that other code in the module can read them. ConcurrentHashMap rejects
     * null keys and values, so an entry exists only for a non-null BluetoothGatt with a recorded
     * time.
     */
    internal val connectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()
    internal val disconnectionAttemptStartTimes = ConcurrentHashMap<BluetoothGatt, Long>()

    private val connections = ConcurrentHashMap<String, BluetoothGatt>()

    @Volatile
    private var isClosed: kotlin.Boolean = false

    private var handler: Handler? = null
    /**
     * Property initializers and init blocks run in declaration order, so initWatchdog runs while
     * handler is still null.
     */
    private var watchdogTimer: Timer = initWatchdog()

    @Volatile
    private var serviceUuid: ByteArray? = null

    init {
        // The handler is assigned only here, from the manager, after the watchdog has been
        // created.
        handler = manager.handler
    }

    /**
     * The adapter is resolved again on every read. For example, before setContext the safe call
     * yields null, null !is BluetoothManager is true, and the getter returns null without logging;
     * a warning is logged only when the service exists but has no adapter.
     */
    private val adapter: BluetoothAdapter?
        get() {
            val bluetoothManager = context?.getSystemService(Context.BLUETOOTH_SERVICE)
            if (bluetoothManager !is BluetoothManager) {
                return null
            }
            val adapter = bluetoothManager.adapter
            if (adapter == null) {
                InternalDittoLog.w(TAG, "BluetoothAdapter is null")
            }
            return adapter
        }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * The getter never reports Offline: any state other than advertising maps to GoingOffline.
     */
    internal val advertisingState: OnlineState
        get() = if (isAdvertising) OnlineState.Online else OnlineState.GoingOffline

    companion object {
        private const val TAG = "StableBluetoothPlatform"
        /**
         * Write retries start at 5 ms and stop after at most 10 attempts.
         */
        private const val INITIAL_WRITE_RETRY_DELAY_MS = 5L
        private const val MAX_WRITE_RETRIES = 10
        private const val DEFAULT_MTU = 20
        private const val DEFAULT_ADVERTISEMENT_POWER = 2
        private const val DEFAULT_ADVERTISEMENT_FREQUENCY = 2
        private const val L2CAP_SUPPORT_VERSION = 29
        private const val BLE_ADVANCED_SUPPORT_VERSION = 26
        private const val MEMORY_SAFETY_DEPRECATION_VERSION = 33
        /**
         * Durations are in milliseconds, so scanning retries after 10 s, the watchdog period is 1
         * s, and the connect and disconnect timeouts are 30 s and 5 s.
         */
        private const val L2CAP_PUT_SYNC_DELAY = 100L
        private const val RETRY_SCANNING_DELAY = 10000L
        private const val WATCHDOG_PERIOD = 1000L
        private const val WATCHDOG_CONNECT_TIMEOUT = 30000L
        private const val WATCHDOG_DISCONNECT_TIMEOUT = 5000L
        /**
         * The L2CAP status codes are -2 for no data, -1 for no channel and 0 for pending.
         */
        private const val L2CAP_ERR_NO_DATA = -2
        private const val L2CAP_ERR_NO_CHANNEL = -1
        private const val L2CAP_ERR_PENDING = 0
        private const val L2CAP_LISTEN_ATTEMPTS = 5
        private const val L2CAP_ATTEMPT_DELAY_MS = 500L
    }

}
