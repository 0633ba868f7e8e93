/*
 * Builds each entry as "tag: message.", adding the period only if it is missing and appending the
 * error's stack trace on a new line, then passes it to the native ditto_log.
 */
package com.talveno.internal

import com.talveno.dittoffi.ditto_log

internal object DefaultInternalDittoLogDecorator : InternalDittoLogDecorator {
    override fun log(
        logLevel: InternalDittoLogLevel,
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        val normalizedMessage = if (message.endsWith(".")) message else "$message."
        val errorSuffix = if (error != null) "\n${error.stackTraceToString()}" else ""
        ditto_log(logLevel.toCLogLevel(), "$tag: $normalizedMessage$errorSuffix")
    }
}
