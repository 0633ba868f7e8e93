/*
 * Gives native code a C function pointer for reporting the outcome of beginning a transaction. It
 * forwards an opaque receiver pointer and a transaction result struct to bridgeBeginTransaction.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_ptr
import com.talveno.kotlinx.cinterop.CFunction
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.staticCFunction

internal val bridgeBeginTransaction_cptr: CPointer<CFunction<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>)-> Unit>> get() =
    staticCFunction<CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>, Unit>(::native_bridgeBeginTransaction)

/**
 * The result struct comes in by value as a CValue and is passed on without being read. The
 * receiver pointer becomes the extension receiver of bridgeBeginTransaction.
 */
private fun native_bridgeBeginTransaction(receiver: CPointer<out CPointed>, p1: CValue<dittoffi_result_dittoffi_transaction_ptr>) = receiver.bridgeBeginTransaction(p1)
