/*
 * Forwards Bluetooth LE platform events into native transport functions: advertisements heard,
 * connection and MTU changes, incoming data and send readiness. Each event method takes the shared
 * handle through handle.use. Where arguments need conversion, it builds the native forms of UUIDs,
 * byte arrays and strings inside a memScoped block, then makes one native call. Scanning and
 * advertising state changes pass only enum values, so they skip memScoped. Which native function
 * is called decides whether an event concerns a remote peripheral or a remote central, and release
 * gives the handle back without going through use.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.ble_advertising_state_changed
import com.talveno.dittoffi.ble_central_finished_connecting
import com.talveno.dittoffi.ble_central_l2cap_data_available
import com.talveno.dittoffi.ble_central_l2cap_ready_to_send
import com.talveno.dittoffi.ble_central_mtu_updated
import com.talveno.dittoffi.ble_central_ready_to_send
import com.talveno.dittoffi.ble_central_unsubscribed
import com.talveno.dittoffi.ble_connection_state_changed
import com.talveno.dittoffi.ble_peripheral_l2cap_data_available
import com.talveno.dittoffi.ble_peripheral_l2cap_ready_to_send
import com.talveno.dittoffi.ble_peripheral_mtu_updated
import com.talveno.dittoffi.ble_peripheral_ready_to_send
import com.talveno.dittoffi.ble_received_from_central
import com.talveno.dittoffi.ble_received_from_peripheral
import com.talveno.dittoffi.ble_scanning_state_changed
import com.talveno.dittoffi.ditto_transports_ble_advertisement_heard
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.dittoffi.memScoped
import com.talveno.dittoffi.toInt
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer

/**
 * Keeps one handle for its whole life; the event methods reach it through use, and release is
 * where it is released.
 */
class FfiBlePlatformEvents(
    private val handle: MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>>,
) : BlePlatformEvents {

    /**
     * Missing manufacturer data and name become native null rather than empty arrays, so the
     * native side can tell a missing value from an empty one; the name string uses the same
     * dynamic-array conversion as the byte data.
     */
    override fun advertisementHeard(
        peripheralUuid: ByteArray,
        manufacturedData: ByteArray?,
        manufacturerDataIncludesId: Boolean,
        name: String?,
        rssi: Float,
    ) {
        handle.use {
            // The conversions below are made inside this scope, which also encloses the native
            // call, so their allocations are tied to this one call.
            memScoped {
                ditto_transports_ble_advertisement_heard(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                    if (manufacturedData != null) toUnsignedDynamicArrayAllocCValue(manufacturedData) else null,
                    manufacturerDataIncludesId,
                    if (name != null) toUnsignedDynamicArrayAllocCValue(name) else null,
                    rssi,
                )
            }
        }
    }

    /**
     * The Boolean goes over as an integer via toInt and the MTU as unsigned, so a negative Int
     * such as -1 arrives as 4294967295; gattStatus stays a signed Int.
     */
    override fun connectionStateChanged(
        peripheralUuid: ByteArray,
        state: ConnectState,
        l2capAvailable: Boolean,
        mtu: Int,
        gattStatus: Int,
    ) {
        handle.use {
            memScoped {
                ble_connection_state_changed(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                    state,
                    l2capAvailable.toInt(),
                    mtu.toUInt(),
                    gattStatus,
                )
            }
        }
    }

    /**
     * Uses the same MTU conversion as connectionStateChanged: the Int is reinterpreted as UInt, so
     * 185 stays 185, while negatives wrap.
     */
    override fun peripheralMtuUpdated(peripheralUuid: ByteArray, mtu: Int) {
        handle.use {
            memScoped {
                ble_peripheral_mtu_updated(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                    mtu.toUInt(),
                )
            }
        }
    }

    /**
     * The bytes are converted into a native dynamic array sent with dataType; an empty array is
     * still converted and sent.
     */
    override fun receivedFromPeripheral(
        peripheralUuid: ByteArray,
        dataType: BleDataType,
        data: ByteArray,
    ) {
        handle.use {
            memScoped {
                ble_received_from_peripheral(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                    dataType,
                    toUnsignedDynamicArrayAllocCValue(data),
                )
            }
        }
    }

    /**
     * Only enum values cross the boundary here, so no memScoped block is opened.
     */
    override fun scanningStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.use {
            ble_scanning_state_changed(
                it,
                state,
                result,
            )
        }
    }

    /**
     * Carries only the converted UUID, telling the native side that sending to this peripheral can
     * go on.
     */
    override fun peripheralReadyToSend(peripheralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_peripheral_ready_to_send(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                )
            }
        }
    }

    /**
     * This is the L2CAP counterpart of peripheralReadyToSend, routed to its own native function.
     */
    override fun peripheralL2capReadyToSend(peripheralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_peripheral_l2cap_ready_to_send(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                )
            }
        }
    }

    /**
     * Reports that L2CAP data from this peripheral can be read; the payload itself is not passed.
     */
    override fun peripheralL2capDataAvailable(peripheralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_peripheral_l2cap_data_available(
                    it,
                    toUByteArray16AllocPointer(peripheralUuid),
                )
            }
        }
    }

    /**
     * Mirrors scanningStateChanged for the advertising side, again without memScoped.
     */
    override fun advertisingStateChanged(
        state: OnlineState,
        result: TransportCondition,
    ) {
        handle.use {
            ble_advertising_state_changed(
                it,
                state,
                result,
            )
        }
    }

    /**
     * This is the central-side twin of peripheralMtuUpdated, with the same unsigned conversion.
     */
    override fun centralMtuUpdated(centralUuid: ByteArray, mtu: Int) {
        handle.use {
            memScoped {
                ble_central_mtu_updated(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                    mtu.toUInt(),
                )
            }
        }
    }

    /**
     * This is the central-side twin of receivedFromPeripheral; the data and dataType are converted
     * the same way.
     */
    override fun receivedFromCentral(
        centralUuid: ByteArray,
        dataType: BleDataType,
        data: ByteArray,
    ) {
        handle.use {
            memScoped {
                ble_received_from_central(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                    dataType,
                    toUnsignedDynamicArrayAllocCValue(data),
                )
            }
        }
    }

    /**
     * Unlike connectionStateChanged, this also passes a data byte array next to the L2CAP flag and
     * MTU, each converted as in the other methods.
     */
    override fun centralFinishedConnecting(
        centralUuid: ByteArray,
        data: ByteArray,
        l2capAvailable: Boolean,
        mtu: Int,
    ) {
        handle.use {
            memScoped {
                ble_central_finished_connecting(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                    toUnsignedDynamicArrayAllocCValue(data),
                    l2capAvailable.toInt(),
                    mtu.toUInt(),
                )
            }
        }
    }

    /**
     * Only the central's converted UUID is sent.
     */
    override fun centralUnsubscribed(centralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_central_unsubscribed(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                )
            }
        }
    }

    /**
     * Carries only the UUID, signalling that sending to this central can go on.
     */
    override fun centralReadyToSend(centralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_central_ready_to_send(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                )
            }
        }
    }

    /**
     * This is the L2CAP counterpart of centralReadyToSend, with its own native function.
     */
    override fun centralL2capReadyToSend(centralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_central_l2cap_ready_to_send(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                )
            }
        }
    }

    /**
     * Reports that L2CAP data from this central can be read; no payload is passed.
     */
    override fun centralL2capDataAvailable(centralUuid: ByteArray) {
        handle.use {
            memScoped {
                ble_central_l2cap_data_available(
                    it,
                    toUByteArray16AllocPointer(centralUuid),
                )
            }
        }
    }

    /**
     * Delegates straight to the handle; no native event function is called here.
     */
    override fun release() {
        handle.release()
    }
}
