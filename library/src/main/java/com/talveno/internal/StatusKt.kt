/*
 * Defines the extension that the bridge pointer in `Status` wraps; it relays a condition source
 * and transport condition through `RustBridge.bridge` with a `Unit` result.
 */
@file:JvmName("StatusKt")

package com.talveno.internal

import com.talveno.dittoffi.ConditionSource
import com.talveno.dittoffi.TransportCondition
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer

fun CPointer<out CPointed>?.bridgeConditionSourceAndConditionToUnitCall(p1: ConditionSource, p2: TransportCondition) = RustBridge.bridge<Unit, _, _>(this, p1, p2)
