/*
 * Builds a C function pointer for inbound callbacks: the getter wraps a private adapter with
 * staticCFunction, and the adapter hands the inbound struct to bridgeInbound on the context
 * pointer.
 */
@file:JvmName("StaticCFunction_bridgeInbound_ktKt")

package com.talveno.internal

import com.talveno.dittoffi.Inbound
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

// The callback receives the JVM struct type and exposes it as the FFI type.
val bridgeInbound_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<Inbound>) -> Unit>>
    get() = staticCFunction(::native_bridgeInbound) as CPointer<CFunction<(CPointer<out CPointed>, CValue<Inbound>) -> Unit>>

/**
 * The cast relabels the JVM struct type as the FFI type without converting the value.
 */
private fun native_bridgeInbound(ptr: CPointer<out CPointed>, inbound: CValue<com.talveno.dittoffi.jvm.Inbound>) =
    ptr.bridgeInbound(inbound as CValue<Inbound>)
