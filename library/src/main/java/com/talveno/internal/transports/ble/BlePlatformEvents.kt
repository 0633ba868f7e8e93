/*
 * Declares the callbacks a BLE implementation reports into. Central-side events name the remote
 * device by peripheralUuid and peripheral-side events by centralUuid, both as raw byte arrays.
 * Scanning and advertising each report an OnlineState paired with a TransportCondition, and
 * release is the single teardown call.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition

/**
 * Callbacks from the two separate halves of BLE (Central and Peripheral).
 *
 * This interface encompasses both.
 */
interface BlePlatformEvents {
    // Central events...
    fun advertisementHeard(
        peripheralUuid: ByteArray,
        manufacturedData: ByteArray?,
        manufacturerDataIncludesId: Boolean,
        name: String?,
        rssi: Float
    )
    fun scanningStateChanged(state: OnlineState, result: TransportCondition)
    /**
     * gattStatus defaults to -1, so callers that have no GATT status may omit it.
     */
    fun connectionStateChanged(
        peripheralUuid: ByteArray,
        state: ConnectState,
        l2capAvailable: Boolean,
        mtu: Int,
        gattStatus: Int = -1
    )
    fun peripheralMtuUpdated(peripheralUuid: ByteArray, mtu: Int)
    fun receivedFromPeripheral(peripheralUuid: ByteArray, dataType: BleDataType, data: ByteArray)
    fun peripheralReadyToSend(peripheralUuid: ByteArray)
    fun peripheralL2capReadyToSend(peripheralUuid: ByteArray)
    fun peripheralL2capDataAvailable(peripheralUuid: ByteArray)

    // Peripheral events...
    fun advertisingStateChanged(state: OnlineState, result: TransportCondition)
    fun centralMtuUpdated(centralUuid: ByteArray, mtu: Int)
    fun receivedFromCentral(centralUuid: ByteArray, dataType: BleDataType, data: ByteArray)
    /**
     * The central side reports connections through connectionStateChanged, but here a finished
     * connection arrives in one call with its data, L2CAP availability and MTU.
     */
    fun centralFinishedConnecting(
        centralUuid: ByteArray,
        data: ByteArray,
        l2capAvailable: Boolean,
        mtu: Int
    )
    fun centralUnsubscribed(centralUuid: ByteArray)
    fun centralReadyToSend(centralUuid: ByteArray)
    fun centralL2capReadyToSend(centralUuid: ByteArray)
    fun centralL2capDataAvailable(centralUuid: ByteArray)

    // All events...
    fun release()
}
