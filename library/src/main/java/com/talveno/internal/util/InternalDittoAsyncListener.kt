/*
 * Stream callback with separate handlers for each element, for normal completion and for failure.
 */
package com.talveno.internal.util

interface InternalDittoAsyncListener<in Element, in Failure : Throwable> {
    fun onNext(element: Element)
    fun onCompleted()
    fun onFailure(error: Failure)
}
