/*
 * Gives native code a C function pointer that takes an opaque pointer and a
 * ChangeHandlerWithQueryResult value. Each call lands in the private function below, which casts
 * the JVM-package struct value to the common FFI type. It then passes both arguments to
 * bridgeChangeHandlerWithQueryResultToUnitCall.
 */
package com.talveno.internal

import com.talveno.dittoffi.ChangeHandlerWithQueryResult
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunctionImpl
import kotlin.reflect.typeOf

/**
 * The getter calls staticCFunctionImpl on every read. It passes the target function, the Unit
 * return type and the two parameter types in call order, then casts the result to the typed
 * function pointer.
 */
val bridgeChangeHandlerWithQueryResultToUnitCall_cptr:
    CPointer<CFunction<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>>get() = staticCFunctionImpl(
    ::native_bridgeChangeHandlerWithQueryResultToUnitCall,
    typeOf<Unit>(),
    arrayOf(
        typeOf<CPointer<out CPointed>>(),
        typeOf<CValue<com.talveno.dittoffi.jvm.ChangeHandlerWithQueryResult> >(),
    ),
) as CPointer<CFunction<(CPointer<out CPointed>?, CValue<ChangeHandlerWithQueryResult>) -> Unit>>

// Native callback target: forwards the JVM-side value as the common FFI type.
private fun native_bridgeChangeHandlerWithQueryResultToUnitCall(
    p0: CPointer<out CPointed>?,
    p1: CValue<com.talveno.dittoffi.jvm.ChangeHandlerWithQueryResult>?,
): Unit = bridgeChangeHandlerWithQueryResultToUnitCall(p0, p1 as CValue<ChangeHandlerWithQueryResult>)
