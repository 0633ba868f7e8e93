/*
 * These functions let native code drive a Bluetooth platform object through an opaque receiver
 * pointer. Each one wraps the receiver in a StableRef, turns its native arguments (16-byte UUIDs
 * and dynamic byte arrays) into Kotlin values, and forwards them to the same-named method on
 * StableBluetoothPlatform. The cases are advertising, scanning, connecting, per-device sends and
 * L2CAP reads and writes. The functions keep no state of their own; everything lives in the object
 * behind the receiver. Each function checks the receiver first, so a null pointer fails before any
 * conversion or platform call.
 */
package com.talveno.internal.transports.ble

import com.talveno.dittoffi.BleDataType
import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.OnlineState
import com.talveno.dittoffi.SendResult
import com.talveno.dittoffi.StableRef
import com.talveno.dittoffi.UByteArray16
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.memScoped
import com.talveno.kotlinx.cinterop.pointed
import com.talveno.kotlinx.cinterop.toByteArray
import com.talveno.kotlinx.cinterop.decodeToString
import kotlin.UByte

fun stableBluetoothPlatformGetAdvertisingState(receiver: CPointer<out CPointed>?): OnlineState {
    // A null receiver throws NullPointerException with a fixed message; every function below
    // begins with this same guard.
    val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	// The OnlineState comes straight from the platform object with no mapping.
	return stableRef.get().getAdvertisingState()
}

fun stableBluetoothPlatformNotifyToCentral(receiver: CPointer<out CPointed>?, sendType: BleDataType, centralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): CValue<SendResult> {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	// The central's UUID is copied out of native memory into a ByteArray, so the platform never
	// holds the caller's pointer.
	val centralUuidArray = centralUuid.pointed.toByteArray()
	// A CValue's ptr is only reachable inside a memScoped block, so the bytes are copied into a
	// ByteArray before the scope ends.
	val dataArray = memScoped { data.ptr.pointed.toByteArray() }

	// The SendResult goes back to the caller as the platform built it, with no extra error
	// handling here.
	return stableRef.get().notifyToCentral(sendType, centralUuidArray, dataArray)
}

fun stableBluetoothPlatformStartAdvertising(receiver: CPointer<out CPointed>?, serviceUuid: CPointer<UByteArray16>, localName: CValue<DynamicArray<UByteVarOf<UByte>>>) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val serviceUuidArray = serviceUuid.pointed.toByteArray()
	// The local name is decoded to a String, unlike the payloads, which stay as raw bytes.
	val localNameString = memScoped { localName.ptr.pointed.decodeToString() }
	
	stableRef.get().startAdvertising(serviceUuidArray, localNameString)
}

fun stableBluetoothPlatformStopAdvertising(receiver: CPointer<out CPointed>?) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
	
	// This takes no arguments beyond the receiver, so only the null check comes before the call.
	stableRef.get().stopAdvertising()
}

fun stableBluetoothPlatformReadL2capFromCentral(receiver: CPointer<out CPointed>?, centralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): Int {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val centralUuidArray = centralUuid.pointed.toByteArray()

	// Unlike the send paths, data goes on as the native CValue and is not copied. The Int result
	// is returned unchanged.
	return stableRef.get().readL2capFromCentral(centralUuidArray, data)
}

fun stableBluetoothPlatformSendL2capToCentral(receiver: CPointer<out CPointed>?, centralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): Int {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val centralUuidArray = centralUuid.pointed.toByteArray()
	// The payload is copied inside memScoped, the same way as in the notify path.
	val dataArray = memScoped { data.ptr.pointed.toByteArray() }

	// The platform's Int result is passed back unchanged.
	return stableRef.get().sendL2capToCentral(centralUuidArray, dataArray)
}

fun stableBluetoothPlatformConnectPeripheral(receiver: CPointer<out CPointed>?, peripheralUuid: CPointer<UByteArray16>) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	// The peripheral UUID is copied into a ByteArray before connecting. Disconnect below does the
	// same.
	val peripheralUuidArray = peripheralUuid.pointed.toByteArray()

	stableRef.get().connectPeripheral(peripheralUuidArray)
}

fun stableBluetoothPlatformDisconnectPeripheral(receiver: CPointer<out CPointed>?, peripheralUuid: CPointer<UByteArray16>) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val peripheralUuidArray = peripheralUuid.pointed.toByteArray()
	
	stableRef.get().disconnectPeripheral(peripheralUuidArray)
}

fun stableBluetoothPlatformGetScanningState(receiver: CPointer<out CPointed>?): OnlineState {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
	
	// The scanning state mirrors the advertising getter and also comes back unchanged.
	return stableRef.get().getScanningState()
}

fun stableBluetoothPlatformStartScanning(receiver: CPointer<out CPointed>?, serviceUuid: CPointer<UByteArray16>, announce: CValue<DynamicArray<UByteVarOf<UByte>>>) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val serviceUuidArray = serviceUuid.pointed.toByteArray()
	// The announce bytes are decoded to a String, just as the local name is when advertising
	// starts.
	val announceString = memScoped { announce.ptr.pointed.decodeToString() }
	
	stableRef.get().startScanning(serviceUuidArray, announceString)
}

fun stableBluetoothPlatformStopScanning(receiver: CPointer<out CPointed>?) {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))
	
	// This only forwards the call. Nothing here tracks whether scanning had started.
	stableRef.get().stopScanning()
}

fun stableBluetoothPlatformWriteToPeripheral(receiver: CPointer<out CPointed>?, sendType: BleDataType, peripheralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): CValue<SendResult> {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val peripheralUuidArray = peripheralUuid.pointed.toByteArray()
	// The write payload is copied out of the CValue while the memScoped block is active.
	val dataArray = memScoped { data.ptr.pointed.toByteArray() }

	// A write to a peripheral returns a CValue<SendResult>, like a notify to a central.
	return stableRef.get().writeToPeripheral(sendType, peripheralUuidArray, dataArray)
}

fun stableBluetoothPlatformReadL2capFromPeripheral(receiver: CPointer<out CPointed>?, peripheralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): Int {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val peripheralUuidArray = peripheralUuid.pointed.toByteArray()

	// As with the central read, the data CValue is passed through unconverted.
	return stableRef.get().readL2capFromPeripheral(peripheralUuidArray, data)
}

fun stableBluetoothPlatformSendL2capToPeripheral(receiver: CPointer<out CPointed>?, peripheralUuid: CPointer<UByteArray16>, data: CValue<DynamicArray<UByteVarOf<UByte>>>): Int {
	val stableRef: StableRef<StableBluetoothPlatform> = StableRef(receiver ?: throw NullPointerException("Receiver cannot be null."))

	val peripheralUuidArray = peripheralUuid.pointed.toByteArray()
	// The payload is copied out of native memory before the L2CAP send, like the central-side
	// send.
	val dataArray = memScoped { data.ptr.pointed.toByteArray() }

	return stableRef.get().sendL2capToPeripheral(peripheralUuidArray, dataArray)
}
