/*
 * Starts an asynchronous transaction in the native store without waiting for its outcome. The
 * bridge context supplies a context, a Kotlin callback and a free function, which are packed into
 * a boxed native callback. A transaction-options struct is built from the read-only flag and the
 * optional hint. Both are passed with the store handle to the native begin call, and the
 * transaction result arrives later through that callback, not as a return value.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr
import com.talveno.dittoffi.dittoffi_store_begin_transaction_async_throws
import com.talveno.dittoffi.dittoffi_result_dittoffi_transaction_ptr
import com.talveno.dittoffi.dittoffi_store_begin_transaction_options
import com.talveno.dittoffi.memScoped
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.internal.util.withHandle
import com.talveno.kotlinx.cinterop.CPointed
import com.talveno.kotlinx.cinterop.CPointer
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.cstr

internal class BeginTransactionRustCall(
    private val isReadOnly: Boolean,
    private val hint: String?,
    private val store: InternalDittoStore<*>
) : (RustBridge.BuilderContext<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>) -> Unit>) -> Unit {
    override fun invoke(performRustCall: RustBridge.BuilderContext<(CPointer<out CPointed>, CValue<dittoffi_result_dittoffi_transaction_ptr>) -> Unit>) {
        val rustCallbackCValue = BoxDynFnMut1_void_dittoffi_result_dittoffi_transaction_ptr.cValue(
            performRustCall.context,
            performRustCall.kotlinFunction,
            performRustCall.freeFunction,
        )

        memScoped {
            // A null hint becomes a null pointer in the options. Otherwise the hint is converted
            // to a C string allocated inside this memScoped block.
            val optionsCVal = dittoffi_store_begin_transaction_options.cValue(
                isReadOnly,
                hint?.cstr?.ptr
            )

            // The store handle is obtained through withHandle, and the native call receives it as
            // `it`.
            store.dittoHandle.withHandle {
                dittoffi_store_begin_transaction_async_throws(
                    it,
                    optionsCVal,
                    rustCallbackCValue
                )

            }
        }
    }
}
