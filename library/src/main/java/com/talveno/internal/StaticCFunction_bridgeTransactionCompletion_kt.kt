/*
 * Turns native_bridgeTransactionCompletion into a C function pointer, so native code can deliver a
 * transaction-completion result. That result is then forwarded to the bridgeTransactionCompletion
 * extension on the pointer passed alongside it.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_completion_action
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

/**
 * This is a getter, not a stored value, so staticCFunction runs again on each read and its target
 * must stay a top-level function that captures nothing.
 */
val bridgeTransactionCompletion_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_completion_action>) -> Unit>>
            get() = staticCFunction(
            ::native_bridgeTransactionCompletion,
            ) as CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_completion_action>) -> Unit>>

// The native side hands over the JVM binding type; it is cast to the common type before bridging.
internal fun native_bridgeTransactionCompletion(
    ptr: CPointer<out CPointed>,
    result: CValue<com.talveno.dittoffi.jvm.dittoffi_result_dittoffi_transaction_completion_action>,
) {
    // Because of type erasure, this cast is checked at run time only as CValue, not against its
    // type argument.
    ptr.bridgeTransactionCompletion(result as CValue<dittoffi_result_dittoffi_transaction_completion_action>)
}
