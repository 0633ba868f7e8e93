/*
 * Builds a C function pointer for stream-status callbacks, whose private adapter forwards the
 * status unchanged to bridgeStreamStatus on the context pointer.
 */
@file:JvmName("StaticCFunction_bridgeStreamStatus_ktKt")

package com.talveno.internal

import com.talveno.dittoffi.StreamStatus
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeStreamStatus_cptr: CPointer<CFunction<(CPointer<out CPointed>, StreamStatus) -> Unit>>
    get() = staticCFunction(::native_bridgeStreamStatus)

/**
 * No cast is needed because the status type matches the exposed signature.
 */
private fun native_bridgeStreamStatus(ptr: CPointer<out CPointed>, status: StreamStatus) =
    ptr.bridgeStreamStatus(status)
