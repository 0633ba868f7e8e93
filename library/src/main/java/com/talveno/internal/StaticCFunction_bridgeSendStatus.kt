/*
 * Builds a C function pointer for send-status callbacks, whose private adapter forwards the status
 * to bridgeSendStatus on the context pointer.
 */
@file:JvmName("StaticCFunction_bridgeSendStatus_ktKt")

package com.talveno.internal

import com.talveno.dittoffi.SendStatus
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

val bridgeSendStatus_cptr: CPointer<CFunction<(CPointer<out CPointed>, SendStatus) -> Unit>>
    get() = staticCFunction(::native_bridgeSendStatus)

/**
 * The parameter types already match the exposed signature, so no cast is needed.
 */
private fun native_bridgeSendStatus(ptr: CPointer<out CPointed>, status: SendStatus) =
    ptr.bridgeSendStatus(status)
