/*
 * Turns native_bridgeTransactionExecute into a C function pointer, so native code can deliver a
 * result wrapping a query-result pointer. That result is forwarded to the bridgeTransactionExecute
 * extension on the accompanying pointer.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * Each read calls staticCFunction again, and nothing is cached here.
 */
val bridgeTransactionExecute_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_query_result_ptr>) -> Unit>>
            get() = staticCFunction(
            ::native_bridgeTransactionExecute,
            ) as CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_query_result_ptr>) -> Unit>>

// The native side hands over the JVM binding type; it is cast to the common type before bridging.
internal fun native_bridgeTransactionExecute(
    ptr: CPointer<out CPointed>,
    result: CValue<com.talveno.dittoffi.jvm.dittoffi_result_dittoffi_query_result_ptr>,
) {
    // Type erasure means this cast is verified at run time only as CValue.
    ptr.bridgeTransactionExecute(result as CValue<dittoffi_result_dittoffi_query_result_ptr>)
}
