/*
 * Checks the BLE decision rules under Robolectric: reset backoff, watchdog timeouts, scan error
 * handling, GATT completion matching, and the command queue. Each test feeds fixed times or codes
 * into a function and compares the returned value, which pins down the exact boundaries. The queue
 * test drives the main looper by hand, so delayed and posted work runs only when the test idles
 * it.
 */
package com.talveno.internal

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.os.Handler
import android.os.Looper
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.transports.ble.CCC_DESCRIPTOR_UUID
import com.talveno.internal.transports.ble.CHAR_UUID_ANNOUNCE
import com.talveno.internal.transports.ble.CHAR_UUID_READ
import com.talveno.internal.transports.ble.CharacteristicWrite
import com.talveno.internal.transports.ble.CommandQueue
import com.talveno.internal.transports.ble.CommandQueueCallback
import com.talveno.internal.transports.ble.DescriptorWrite
import com.talveno.internal.transports.ble.DiscoverServices
import com.talveno.internal.transports.ble.GattCompletion
import com.talveno.internal.transports.ble.INITIAL_RESET_BACKOFF_MS
import com.talveno.internal.transports.ble.MAX_RESET_BACKOFF_MS
import com.talveno.internal.transports.ble.ResetDecision
import com.talveno.internal.transports.ble.ResetRateState
import com.talveno.internal.transports.ble.WatchdogVerdict
import com.talveno.internal.transports.ble.bleOperationMatchesCompletion
import com.talveno.internal.transports.ble.classifyConnectAttempt
import com.talveno.internal.transports.ble.classifyDisconnectAttempt
import com.talveno.internal.transports.ble.classifyResetRequest
import com.talveno.internal.transports.ble.classifyScanError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleRulesTest {
    @Test
    fun resetsBackOffDoublingUpToTheCap() {
        // From an empty state, a request at 1000 ms is allowed, and the new state records 1000 ms
        // with the initial backoff.
        val first = classifyResetRequest(1_000, ResetRateState()) as ResetDecision.Allowed
        assertEquals(ResetRateState(1_000, INITIAL_RESET_BACKOFF_MS), first.nextState)
        // At 11000 ms, 10000 ms after the last reset, the request is suppressed. The remaining
        // wait is 1000 + INITIAL_RESET_BACKOFF_MS - 11000, which is INITIAL_RESET_BACKOFF_MS -
        // 10000.
        assertEquals(ResetDecision.Suppressed(INITIAL_RESET_BACKOFF_MS - 10_000), classifyResetRequest(11_000, first.nextState))
        // Exactly one backoff after the last reset, the request is allowed again and the backoff
        // doubles.
        val second = classifyResetRequest(1_000 + INITIAL_RESET_BACKOFF_MS, first.nextState) as ResetDecision.Allowed
        assertEquals(2 * INITIAL_RESET_BACKOFF_MS, second.nextState.currentBackoffMs)
        // When the backoff is already at MAX_RESET_BACKOFF_MS, doubling is capped, so it stays at
        // the maximum.
        val capped = classifyResetRequest(10_000_000, ResetRateState(0, MAX_RESET_BACKOFF_MS)) as ResetDecision.Allowed
        assertEquals(MAX_RESET_BACKOFF_MS, capped.nextState.currentBackoffMs)
    }

    @Test
    fun watchdogFlagsOnlyAttemptsOlderThanTheirTimeout() {
        // Each timeout boundary counts as healthy. A connect attempt is fine at 30000 ms elapsed
        // and times out at 30001 ms, and a disconnect attempt is fine at 5000 ms and times out at
        // 5001 ms.
        assertEquals(WatchdogVerdict.Healthy, classifyConnectAttempt(nowMs = 30_000, startedAtMs = 0))
        assertEquals(WatchdogVerdict.ConnectTimedOut(30_001), classifyConnectAttempt(nowMs = 30_001, startedAtMs = 0))
        assertEquals(WatchdogVerdict.Healthy, classifyDisconnectAttempt(nowMs = 5_000, startedAtMs = 0))
        assertEquals(WatchdogVerdict.DisconnectTimedOut(5_001), classifyDisconnectAttempt(nowMs = 5_001, startedAtMs = 0))
    }

    @Test
    fun scanErrorsDecideRetryAndCondition() {
        // A scan that is already started is not retried. Feature-unsupported maps to
        // NoBleHardware, and an internal error maps to GenericFailure.
        assertFalse(classifyScanError(ScanCallback.SCAN_FAILED_ALREADY_STARTED).retry)
        assertEquals(TransportCondition.NoBleHardware, classifyScanError(ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED).condition)
        assertEquals(TransportCondition.GenericFailure, classifyScanError(ScanCallback.SCAN_FAILED_INTERNAL_ERROR).condition)
        // An unrecognized code such as 99 is retried and reported as NoBleCentralPermission.
        val unknown = classifyScanError(99)
        assertTrue(unknown.retry)
        assertEquals(TransportCondition.NoBleCentralPermission, unknown.condition)
    }

    /**
     * The device comes from Robolectric's shadowed default adapter at a fixed address.
     */
    private val device get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66")

    @Test
    fun gattCompletionsMatchOnlyThePendingOperation() {
        // A descriptor write matches only a descriptor-write completion with the same
        // characteristic and descriptor UUIDs. A different characteristic or a different
        // completion kind does not match, and a null pending operation matches nothing.
        val write = DescriptorWrite(device, CHAR_UUID_READ, CCC_DESCRIPTOR_UUID, byteArrayOf(1))
        assertTrue(bleOperationMatchesCompletion(write, GattCompletion.DESCRIPTOR_WRITE, CHAR_UUID_READ, CCC_DESCRIPTOR_UUID))
        assertFalse(bleOperationMatchesCompletion(write, GattCompletion.DESCRIPTOR_WRITE, CHAR_UUID_ANNOUNCE, CCC_DESCRIPTOR_UUID))
        assertFalse(bleOperationMatchesCompletion(write, GattCompletion.CHARACTERISTIC_WRITE, CHAR_UUID_READ))
        assertTrue(bleOperationMatchesCompletion(DiscoverServices(device), GattCompletion.SERVICES_DISCOVERED))
        assertFalse(bleOperationMatchesCompletion(null, GattCompletion.SERVICES_DISCOVERED))
    }

    @Test
    fun commandQueueRunsOneOperationAtATimeInOrderAndTimesOut() {
        val started = mutableListOf<String>()
        val timedOut = mutableListOf<String>()
        // The queue posts work to the main looper and uses a 1000 ms operation timeout.
        val queue = CommandQueue(
            Handler(Looper.getMainLooper()),
            object : CommandQueueCallback<String>() {
                override fun onNewOperation(operation: String) { started += operation }
                override fun onOperationTimeout(operation: String) { timedOut += operation }
            },
            1_000,
        )
        queue.enqueueCommand("discover")
        queue.enqueueCommand("subscribe")
        // Idling starts only the first command. The second waits until the pending command
        // completes.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("discover"), started)

        queue.completePendingCommand()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("discover", "subscribe"), started)
        // After 1001 ms with subscribe still pending, its timeout fires. Discover was completed,
        // so it never times out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_001))
        assertEquals(listOf("subscribe"), timedOut)
    }
}
