/*
 * Adapters for native callbacks: one forwards log messages to InternalDittoLogger, and the other
 * hands a uint64 result to the Rust bridge.
 */
package com.talveno.internal

import com.talveno.dittoffi.CLogLevel
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_result_uint64
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue

fun invokeCustomLogCb(logLevel: CLogLevel, message: CPointer<ByteVarOf<Byte>>) {
    // Any Throwable from converting the message or from logging is caught and printed instead of
    // propagating back to the native caller.
    try {
        InternalDittoLogger.ffiCustomLog(logLevel, message.consumeToKString())
    } catch (t: Throwable) {
        println("[LoggerCb] ffiCustomLog: Custom log callback threw an exception: $t")
    }
}

/**
 * Forwards a native uint64 result to the Rust bridge.
 */
fun bridgeDittoffiResultULongToUnitCall(
    receiver: CPointer<out CPointed>,
    p1: CValue<dittoffi_result_uint64>
) {
    // The Unit type argument means the bridged call produces no value.
    RustBridge.bridge<Unit, _>(receiver, p1)
}
