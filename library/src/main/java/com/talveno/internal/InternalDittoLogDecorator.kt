/*
 * Receives every entry from InternalDittoLog, with its object already converted to a string.
 */
package com.talveno.internal

internal interface InternalDittoLogDecorator {
    fun log(
        logLevel: InternalDittoLogLevel,
        tag: String,
        message: String,
        error: Throwable?,
    )
}
