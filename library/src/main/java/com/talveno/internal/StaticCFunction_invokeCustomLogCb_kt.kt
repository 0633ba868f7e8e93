/*
 * Exposes `invokeCustomLogCb` as a C function pointer, so native code can pass a log level and a C
 * string message into Kotlin.
 */
package com.talveno.internal

import com.talveno.dittoffi.CLogLevel
import com.talveno.kotlinx.cinterop.ByteVarOf
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

internal val invokeCustomLogCb_cptr get() = staticCFunction(::native_invokeCustomLogCb)

@Suppress("NOTHING_TO_INLINE")
internal fun native_invokeCustomLogCb(logLevel: CLogLevel, message: CPointer<ByteVarOf<Byte>>) = invokeCustomLogCb(logLevel, message)
