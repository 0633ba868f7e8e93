/*
 * Callback receiving either a successful value or a failure.
 */
package com.talveno.internal.util

interface InternalDittoAsyncCompletion<in Value, in Failure : Throwable> {
    fun onComplete(value: Value)
    fun onFailure(error: Failure)
}
