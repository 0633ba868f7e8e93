/*
 * Three extension functions on a C pointer each pass the pointer and one FFI result value to
 * RustBridge.bridge, with Unit as the bridged result type. They differ only in the value they
 * accept: a query result, a transaction completion action or a transaction pointer.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr
import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_completion_action
import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_ptr
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue

internal fun CPointer<out CPointed>.bridgeTransactionExecute(p1: CValue<dittoffi_result_dittoffi_query_result_ptr>) {
    RustBridge.bridge<Unit, _>(this, p1)
}

internal fun CPointer<out CPointed>.bridgeTransactionCompletion(
    p1: CValue<dittoffi_result_dittoffi_transaction_completion_action>,
) {
    RustBridge.bridge<Unit, _>(this, p1)
}

/**
 * Does the same for the result of beginning a transaction.
 */
internal fun CPointer<out CPointed>.bridgeBeginTransaction(p1: CValue<dittoffi_result_dittoffi_transaction_ptr>) {
    RustBridge.bridge<Unit, _>(this, p1)
}
