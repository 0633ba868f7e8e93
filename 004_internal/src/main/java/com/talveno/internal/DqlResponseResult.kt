/*
 * Converts a native query-result handle, which carries either an error pointer or a success
 * pointer, into a query-result wrapper created under a parent resource. One path returns a Kotlin
 * Result, and the other completes a suspended coroutine continuation instead. Both check the error
 * field first, so a handle with both fields set counts as a failure. A handle with neither field
 * set becomes an unknown error.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.fromFfi
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import com.talveno.kotlinx.cinterop.CPointer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DqlResponseResult {
    companion object {
        /**
         * Only the two bad handle shapes become Result.failure; an exception thrown while creating
         * the wrapper escapes as a throw, not inside the Result.
         */
        fun <BaseError : Throwable> fromNative(
            ditto: InternalDitto<BaseError>,
            errorFactory: InternalDittoErrorFactory<BaseError>,
            resultHandle: dittoffi_result_dittoffi_query_result_ptr,
        ): Result<InternalDittoQueryResult<BaseError>> {
            val queryResultHandle = resultHandle.error
            if (queryResultHandle != null) {
                return Result.failure(exception = errorFactory.fromFfi(queryResultHandle))
            }

            val success = resultHandle.success
            if (success === null) {
                return Result.failure(
                    exception =
                        errorFactory.createUnknownError(
                            "dittoffi_result_dittoffi_query_result_ptr had neither an error nor a success value!",
                        ),
                )
            }

            return Result.success(createChild(ditto) { InternalDittoQueryResult(it, success) })
        }

        /**
         * Does the same work as fromNative but reports through the continuation, resuming it once
         * on each path that does not throw.
         */
        fun <BaseError : Throwable> completeFromNative(
            parent: InternalDittoResource<BaseError>,
            errorFactory: InternalDittoErrorFactory<BaseError>,
            resultHandle: dittoffi_result_dittoffi_query_result_ptr,
            continuation: Continuation<InternalDittoQueryResult<BaseError>>,
        ) {
            val queryResultHandle = resultHandle.error
            if (queryResultHandle != null) {
                continuation.resumeWithException(errorFactory.fromFfi(queryResultHandle))
                // Returning here stops the code below from resuming the same continuation a second
                // time.
                return
            }

            val success = resultHandle.success
            if (success === null) {
                continuation.resumeWithException(
                    errorFactory.createUnknownError(
                        "dittoffi_result_dittoffi_query_result_ptr had neither an error nor a success value!",
                    ),
                )
                return
            }

            // Failures while wrapping the native result are logged and propagated to the caller.
            val result =
                try {
                    createChild(parent) { InternalDittoQueryResult(it, success) }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    throw t
                }
            // Resume sits outside the try, so only failures from createChild are printed and
            // rethrown above.
            continuation.resume(result)
        }
    }
}
