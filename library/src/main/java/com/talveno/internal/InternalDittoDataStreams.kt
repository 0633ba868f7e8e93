/*
 * Extension functions on a native pointer that hand data-stream values to RustBridge.bridge
 * together with the receiver pointer, each with a Unit result type.
 */
package com.talveno.internal

import com.talveno.dittoffi.ConnectionResult_Layout
import com.talveno.dittoffi.Inbound
import com.talveno.dittoffi.SendStatus
import com.talveno.dittoffi.StreamCandidate
import com.talveno.dittoffi.StreamStatus
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue

/**
 * The second type argument is inferred from the value passed, so each of these five functions
 * calls bridge with its own argument type.
 */
fun CPointer<out CPointed>.bridgeSendStatus(status: SendStatus) {
    RustBridge.bridge<Unit, _>(this, status)
}

fun CPointer<out CPointed>.bridgeStreamStatus(streamStatus: StreamStatus) {
    RustBridge.bridge<Unit, _>(this, streamStatus)
}

fun CPointer<out CPointed>.bridgeInbound(inbound: CValue<Inbound>) {
    RustBridge.bridge<Unit, _>(this, inbound)
}

fun CPointer<out CPointed>.bridgeCandidate(candidate: CValue<StreamCandidate>) {
    RustBridge.bridge<Unit, _>(this, candidate)
}

fun CPointer<out CPointed>.bridgeConnectionResult(ts: CValue<ConnectionResult_Layout>) {
    RustBridge.bridge<Unit, _>(this, ts)
}
