package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_panic_ptr
import com.talveno.dittoffi.consumeToKString
import com.talveno.dittoffi.dittoffi_ditto_set_panic_handler
import com.talveno.dittoffi.dittoffi_panic_free
import com.talveno.dittoffi.dittoffi_panic_message
import com.talveno.dittoffi.dittoffi_panic_stack_trace_string
import com.talveno.dittoffi.jvm.dittoffi_panic
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.InternalDittoResource.Initializer
import com.talveno.internal.util.InternalDittoResource.Node
import com.talveno.internal.util.methodNameLookup
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CPointer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handler class for Rust panics. On construction it registers [bridgePanicPointerToUnitCall] as the
 * Rust panic handler; every panic is then thrown as a [InternalDittoErrorReason.PanicErrorReason]
 * in [CoroutineScope.launch].
 */
internal class InternalPanicHandler<BaseError : Throwable>(
    initializer: Initializer<out InternalDittoResource<BaseError>>,
) : Node<BaseError>(initializer) {

    init {
        val tracking = dittoHandle
        // The handle is held only while the panic handler is registered.
        val handle = tracking.obtainHandle(methodNameLookup)


        try {
            // Binds the bridge entry point to reportCrashKotlinImplementation, so native panics
            // arrive there.
            val rustBridge = RustBridge(
                bridgePanicPointerToUnitCall_cptr,
                ::reportCrashKotlinImplementation,
            )
            rustBridge.performRustCall {
                val handler =
                    BoxDynFnMut1_void_dittoffi_panic_ptr.cValue(context, kotlinFunction, freeFunction)
                dittoffi_ditto_set_panic_handler(handler)
            }
        } finally {
            // Runs even if registration throws, so the handle is never left obtained.
            tracking.releaseHandle(handle)
        }
    }

    /**
     * There is nothing to release here, because init already gave back its handle.
     */
    override fun doClose() = Unit

    /**
     * "Report" the Rust crash.
     *
     * This also throws [InternalDittoErrorReason.PanicErrorReason] on a co-routine with [Dispatchers.IO],
     * so this could be caught with a [kotlinx.coroutines.CoroutineExceptionHandler]
     */
    private fun reportCrashKotlinImplementation(ffiPanic: CPointer<dittoffi_panic>) {
        // Get the Message
        val nativeCrashMessage = dittoffi_panic_message(ffiPanic).consumeToKString()
        // Get the Stacktrace
        val nativeCrashStacktrace = dittoffi_panic_stack_trace_string(ffiPanic).consumeToKString()
        // The message and stack trace were copied into Kotlin strings above, so ffiPanic must not
        // be touched after this free.
        dittoffi_panic_free(ffiPanic)

        // The error is thrown in a new coroutine, so this native callback returns normally. The
        // exception reaches the coroutine's exception handling instead.
        CoroutineScope(Dispatchers.IO).launch {
            throw errorFactory.createError(
                InternalDittoErrorReason.PanicErrorReason(
                    nativeCrashMessage,
                    nativeCrashStacktrace,
                ),
            )
        }
    }
}
