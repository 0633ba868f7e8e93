/*
 * Relays Bluetooth LE events from both roles into native transport functions: received data,
 * connection state, MTU changes, readiness to send, the end of a central's connection,
 * unsubscription, and scanning and advertising state. Each consumer reads the handle's arcClosable
 * and does nothing when it is null. Otherwise it converts the peer UUID and any payload into
 * native values and makes one ble_* call with the handle. The private consumers rely on already
 * running on the handler thread, while the two public L2CAP methods wrap the same work in
 * runOnHandlerThread. The handle is the only state they share.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.ConnectState
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.TransportCondition
import com.talveno.dittoffi.ble_advertising_state_changed
import com.talveno.dittoffi.ble_central_finished_connecting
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
import com.talveno.dittoffi.jvm.TransportHandle_BlePlatformEvent
import com.talveno.dittoffi.memScoped
import com.talveno.dittoffi.toInt
import com.talveno.internal.util.ffi.ArcStableReference
import com.talveno.internal.util.ffi.MutableArcClosable
import com.talveno.kotlinx.cinterop.CPointer
import java.io.Closeable

/**
 * Forwards BLE events from the platform to the native transport handle.
 */
@SuppressLint("MissingPermission")
internal class StableBluetoothPlatform : Closeable, ArcStableReference.Owner {

    /**
     * Every consumer reads arcClosable again on each event, so a null value makes that event do
     * nothing instead of reaching native code.
     */
    private val handle: MutableArcClosable<CPointer<TransportHandle_BlePlatformEvent>>

    // endregion Public and internal API

    // region Event Consumers from platform

    // SAFETY: All of these must be called on the handler thread
    // We assume android won't be calling them after close

    // Central role events
    private fun receivedFromCentral(centralUuid: ByteArray, dataType: BleDataType, data: ByteArray) {
        // use closes the value taken from arcClosable when the block ends, even when the native
        // call throws. A null arcClosable skips the whole event.
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // The central's UUID and the received bytes are converted inside memScoped, so
                    // the allocations made for them are scoped to this call. dataType is passed
                    // through unchanged.
                    ble_received_from_central(
                        h,
                        toUByteArray16AllocPointer(centralUuid),
                        dataType,
                        toUnsignedDynamicArrayAllocCValue(data),
                    )
                }
            }
        }
    }

    // Peripheral Role events
    private fun connectionStateChanged(
        peripheralUuid: ByteArray,
        state: ConnectState,
        l2capAvailable: Boolean,
        mtu: Int,
    ) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // The boolean is converted with toInt, and mtu is reinterpreted by toUInt, so
                    // an mtu of -1 would arrive as 4294967295.
                    ble_connection_state_changed(
                        h,
                        toUByteArray16AllocPointer(peripheralUuid),
                        state,
                        l2capAvailable.toInt(),
                        mtu.toUInt(),
                    )
                }
            }
        }
    }

    private fun peripheralMtuUpdated(peripheralUuid: ByteArray, mtu: Int) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // mtu uses the same toUInt conversion as connectionStateChanged, so only
                    // non-negative values map to themselves.
                    ble_peripheral_mtu_updated(h, toUByteArray16AllocPointer(peripheralUuid), mtu.toUInt())
                }
            }
        }
    }

    private fun receivedFromPeripheral(peripheralUuid: ByteArray, dataType: BleDataType, data: ByteArray) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // Mirrors receivedFromCentral for the other role, and here the UUID identifies
                    // the peripheral that sent the data.
                    ble_received_from_peripheral(
                        h,
                        toUByteArray16AllocPointer(peripheralUuid),
                        dataType,
                        toUnsignedDynamicArrayAllocCValue(data),
                    )
                }
            }
        }
    }

    /**
     * No byte arrays are converted, so unlike the UUID-carrying consumers this one calls native
     * code without a memScoped block.
     */
    private fun scanningStateChanged(state: OnlineState, result: TransportCondition) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                ble_scanning_state_changed(h, state, result)
            }
        }
    }

    private fun peripheralReadyToSend(peripheralUuid: ByteArray) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    ble_peripheral_ready_to_send(h, toUByteArray16AllocPointer(peripheralUuid))
                }
            }
        }
    }

    fun peripheralL2capReadyToSend(peripheralUuid: ByteArray) {
        // This is a public entry point, so it routes the forwarding through runOnHandlerThread
        // instead of assuming the caller is already on the handler thread like the private
        // consumers.
        runOnHandlerThread {
            this.handle.arcClosable?.use {
                it?.let { h ->
                    memScoped {
                        ble_peripheral_l2cap_ready_to_send(h, toUByteArray16AllocPointer(peripheralUuid))
                    }
                }
            }
        }
    }

    fun peripheralL2capDataAvailable(peripheralUuid: ByteArray) {
        // Follows the same pattern as peripheralL2capReadyToSend, and only the UUID is passed, not
        // the data itself.
        runOnHandlerThread {
            this.handle.arcClosable?.use {
                it?.let { h ->
                    memScoped {
                        ble_peripheral_l2cap_data_available(h, toUByteArray16AllocPointer(peripheralUuid))
                    }
                }
            }
        }
    }

    /**
     * Counterpart of scanningStateChanged for advertising, with state and result passed straight
     * through to native code.
     */
    private fun advertisingStateChanged(state: OnlineState, result: TransportCondition) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                ble_advertising_state_changed(h, state, result)
            }
        }
    }

    private fun centralMtuUpdated(centralUuid: ByteArray, mtu: Int) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    ble_central_mtu_updated(h, toUByteArray16AllocPointer(centralUuid), mtu.toUInt())
                }
            }
        }
    }

    private fun centralFinishedConnecting(
        centralUuid: ByteArray,
        partingMetadata: ByteArray,
        l2CapSupported: Boolean,
        mtu: Int,
    ) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // partingMetadata goes through the same dynamic-array conversion as received
                    // data, and l2CapSupported and mtu are converted as in connectionStateChanged.
                    ble_central_finished_connecting(
                        h,
                        toUByteArray16AllocPointer(centralUuid),
                        toUnsignedDynamicArrayAllocCValue(partingMetadata),
                        l2CapSupported.toInt(),
                        mtu.toUInt(),
                    )
                }
            }
        }
    }

    private fun centralUnsubscribed(centralUuid: ByteArray) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // Only the central's UUID is passed, since there is no payload to convert.
                    ble_central_unsubscribed(h, toUByteArray16AllocPointer(centralUuid))
                }
            }
        }
    }

    private fun centralReadyToSend(centralUuid: ByteArray) {
        this.handle.arcClosable?.use {
            it?.let { h ->
                memScoped {
                    // Has the same single-UUID shape as centralUnsubscribed and
                    // peripheralReadyToSend and differs only in the native function it calls.
                    ble_central_ready_to_send(h, toUByteArray16AllocPointer(centralUuid))
                }
            }
        }
    }

    // endregion Event Consumers from platform
}
