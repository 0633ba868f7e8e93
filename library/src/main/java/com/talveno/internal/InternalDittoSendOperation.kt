/*
 * Wraps a native send handle so callers can poll its status, cancel it, suspend until its status
 * changes, and release it when the resource closes. Polling, cancelling and registering for
 * changes each run inside requireActive and pass the handle's pointer, obtained through
 * useContents, to the native functions. The changed method turns a one-shot native callback into a
 * coroutine resumption.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_SendStatus
import com.talveno.dittoffi.SendStatus
import com.talveno.dittoffi.VirtualPtr__Erased_ptr_ISendHandleVTable
import com.talveno.dittoffi.dittoffi_send_handle_cancel
import com.talveno.dittoffi.dittoffi_send_handle_poll
import com.talveno.dittoffi.dittoffi_send_handle_release
import com.talveno.dittoffi.dittoffi_send_handle_set_on_change
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.CValue
import com.talveno.kotlinx.cinterop.ptr
import com.talveno.kotlinx.cinterop.useContents
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Wraps a native send handle.
 */
public class InternalDittoSendOperation<BaseError : Throwable>(
    initializer: InternalDittoResource.Initializer<out InternalDittoResource<BaseError>>,
    handle: CValue<VirtualPtr__Erased_ptr_ISendHandleVTable>,
) : InternalDittoResource.Node<BaseError>(initializer) {
    /**
     * Handle of the underlying native resource.
     */
    private var handle: CValue<VirtualPtr__Erased_ptr_ISendHandleVTable> = handle

    /**
     * Acquire current status of the operation.
     */
    fun currentStatus(): InternalDittoSendStatus =
        requireActive {
            handle.useContents {
                // Polling reads the status at once without waiting, and the conversion throws
                // IllegalArgumentException for any value outside the five known statuses.
                val ffiStatus = dittoffi_send_handle_poll(ptr)
                InternalDittoSendStatus.fromFfiSendStatus(ffiStatus)
            }
        }

    /**
     * Cancel the operation.
     */
    fun cancel() {
        requireActive {
            handle.useContents {
                dittoffi_send_handle_cancel(ptr)
            }
        }
    }

    /**
     * Suspend until the status changes.
     */
    suspend fun changed(): InternalDittoSendStatus =
        suspendCoroutine { coroutine ->
            requireActive {
                // The lambda runs when the native side reports a change, converting the status and
                // resuming the suspended caller with it.
                val bridge = RustBridge
                    .invoke(bridgeSendStatus_cptr) { ffiStatus: SendStatus ->
                        val internalStatus = InternalDittoSendStatus.fromFfiSendStatus(ffiStatus)
                        coroutine.resume(internalStatus)
                    }
                bridge.performRustCall {
                    handle.useContents {
                        // The callback box is built from the bridge's context, Kotlin function and
                        // free function, so the native side can both call and later free it.
                        dittoffi_send_handle_set_on_change(
                            ptr,
                            BoxDynFnMut1_void_SendStatus.cValue(
                                this@performRustCall.context,
                                this@performRustCall.kotlinFunction,
                                this@performRustCall.freeFunction,
                            ),
                            false,
                        )
                    }
                }
            }
        }

    /**
     * Release the underlying send handle.
     */
    override fun doClose() {
        // Unlike the other native calls, release takes the handle value itself rather than a
        // pointer from useContents.
        dittoffi_send_handle_release(handle)
    }
}
