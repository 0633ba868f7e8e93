/*
 * Turns a native DQL query result handle into an InternalDittoQueryResult, either by resuming a
 * coroutine continuation or by returning a Result. Both paths check the handle's error first, then
 * its success pointer, and fall back to an unknown error when neither is set. A success pointer is
 * wrapped through createChild on the supplied parent or ditto instance.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_result_dittoffi_query_result_ptr
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.createUnknownError
import com.talveno.internal.error.fromFfi
import com.talveno.internal.util.InternalDittoResource
import com.talveno.internal.util.createChild
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Different from a [InternalDittoQueryResult], this class represents the direct response from DQL query
 * execution.
 */
internal class DqlResponseResult {
    companion object {
        // Resumes the given continuation with either the created query result or the error.
        fun <BaseError : Throwable> completeFromNative(
            parent: InternalDittoResource<BaseError>,
            errorFactory: InternalDittoErrorFactory<BaseError>,
            resultHandle: dittoffi_result_dittoffi_query_result_ptr,
            continuation: Continuation<InternalDittoQueryResult<BaseError>>,
        ) {
            // The error is checked before success, so a handle carrying both is reported as a
            // failure; the return keeps the continuation from being resumed twice.
            resultHandle.error?.let {
                continuation.resumeWith(Result.failure(errorFactory.fromFfi(it)))
                return
            }
            // A handle with neither field set resumes with an unknown error instead of a null
            // result.
            val resultPtr = resultHandle.success ?: run {
                continuation.resumeWith(
                    Result.failure(
                        errorFactory.createUnknownError("dittoffi_result_dittoffi_query_result_ptr had neither an error nor a success value!",
                        ),
                    ),
                )
                return
            }
            val result = try {
                parent.createChild { initializer ->
                    InternalDittoQueryResult(initializer, resultPtr)
                }
            } catch (t: Throwable) {
                // If creating the child throws, the stack trace is printed and the exception
                // propagates to the caller, leaving the continuation unresumed.
                t.printStackTrace()
                throw t
            }
            continuation.resume(result)
        }

        /**
         * Synchronous counterpart of completeFromNative with the same precedence, but ditto is the
         * parent and createChild exceptions propagate without logging.
         */
        fun <BaseError : Throwable> fromNative(
            ditto: InternalDitto<BaseError>,
            errorFactory: InternalDittoErrorFactory<BaseError>,
            resultHandle: dittoffi_result_dittoffi_query_result_ptr,
        ): Result<InternalDittoQueryResult<BaseError>> {
            return resultHandle.error?.let { Result.failure(errorFactory.fromFfi(it)) }
                ?: resultHandle.success?.let { resultPtr ->
                    Result.success(
                        ditto.createChild { initializer ->
                            InternalDittoQueryResult(initializer, resultPtr)
                        },
                    )
                }
                ?: Result.failure(
                    errorFactory.createUnknownError("dittoffi_result_dittoffi_query_result_ptr had neither an error nor a success value!",
                    ),
                )
        }
    }
}
