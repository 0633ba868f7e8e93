/*
 * Gives native code a C function pointer that reports a transport condition together with its
 * source. It forwards an opaque receiver pointer, which may be null, to
 * bridgeConditionSourceAndConditionToUnitCall.
 */
package com.talveno.internal

import com.talveno.dittoffi.ConditionSource
import com.talveno.dittoffi.TransportCondition
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.staticCFunction

internal val bridgeConditionSourceAndConditionToUnitCall_cptr: CPointer<CFunction<(CPointer<out CPointed>?, ConditionSource, TransportCondition)-> Unit>> get() =
    staticCFunction<CPointer<out CPointed>?, ConditionSource, TransportCondition, Unit>(::native_bridgeConditionSourceAndConditionToUnitCall)

/**
 * The call on a possibly null receiver has no safe-call operator, so the extension must be
 * declared on a nullable pointer type and handle a null receiver itself.
 */
private fun native_bridgeConditionSourceAndConditionToUnitCall(receiver: CPointer<out CPointed>?, p1: ConditionSource, p2: TransportCondition) = receiver.bridgeConditionSourceAndConditionToUnitCall(p1, p2)
