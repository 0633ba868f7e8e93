/*
 * Builds a C function pointer for byte-slice callbacks: the getter casts the staticCFunction
 * result to a signature taking a byte DynamicArray, and the adapter relabels the slice and passes
 * it with the context pointer to bridgeSliceRefUint8ToUnitCall.
 */
@file:JvmName("StaticCFunction_bridgeSliceRefUint8ToUnitCall_ktKt")

package com.talveno.internal

import com.talveno.dittoffi.DynamicArray
import com.talveno.dittoffi.jvm.slice_ref_uint8
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.UByteVarOf
import com.talveno.kotlinx.cinterop.staticCFunction

// The callback receives the JVM slice struct and exposes it as a byte DynamicArray.
val bridgeSliceRefUint8ToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>>
    get() = staticCFunction(::native_bridgeSliceRefUint8ToUnitCall) as CPointer<CFunction<(CPointer<out CPointed>?, CValue<DynamicArray<UByteVarOf<UByte>>>) -> Unit>>

/**
 * Unlike the other adapters, this one calls a top-level function and passes ptr as an argument
 * rather than as a receiver.
 */
private fun native_bridgeSliceRefUint8ToUnitCall(ptr: CPointer<out CPointed>, slice: CValue<slice_ref_uint8>) =
    bridgeSliceRefUint8ToUnitCall(ptr, slice as CValue<DynamicArray<UByteVarOf<UByte>>>)
