/*
 * Turns nonzero status codes from store calls into logged and thrown backend errors, with a
 * variant that also returns a value on success.
 */
package com.talveno.internal

import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason

fun wrapLMDB(
    errorFactory: InternalDittoErrorFactory<*>,
    fn: () -> Int,
    elseFn: (() -> Unit)? = null
) {
    // Zero means success and returns silently; -30798 (NotFound) is logged at debug level, any
    // other nonzero code at error level, and both still throw.
    val r = fn()
    if (r != 0) { // Not Success
        val lmdbErr = LMDBError(r)
        val err = errorFactory
            .createError(InternalDittoErrorReason.StoreErrorReason.BackendError(lmdbErr.localizedMessage))
        if (lmdbErr.returnCode == LMDBErrorCode.NotFound.returnCode) {
            InternalDittoLog.d(
                "DittoStoreBackend",
                "Document not found"
            ) // When we encounter a 404, just note it
        } else {
            InternalDittoLog.e(
                "DittoStoreBackend",
                "Encountered an error from the store backend",
                err
            )
        }
        // The optional cleanup runs after logging and before the throw.
        elseFn?.let { it() }
        throw err
    }
}

inline fun <T> wrapLMDBResult(
    errorFactory: InternalDittoErrorFactory<*>,
    crossinline fn: () -> Pair<Int, T>,
    noinline elseFn: (() -> Unit)? = null
): T {
    var ret: T? = null
    wrapLMDB(errorFactory, {
        val r = fn()
        if (r.first == 0) {
            ret = r.second // grab an item if lmdb was success.
        }
        r.first
    }, elseFn)
    // Any nonzero code throws inside wrapLMDB, so this line is reached only after ret was assigned
    // from a zero code.
    return ret!!
}
