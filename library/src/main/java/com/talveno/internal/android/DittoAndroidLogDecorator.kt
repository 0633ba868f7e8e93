package com.talveno.internal.android

import com.talveno.dittoffi.ditto_log
import com.talveno.internal.InternalDittoLogDecorator
import com.talveno.internal.InternalDittoLogLevel

/**
 * Forwards logs from the Kotlin SDK to the native Ditto logger
 */
object DittoAndroidLogDecorator : InternalDittoLogDecorator {
    override fun log(
        logLevel: InternalDittoLogLevel,
        tag: String,
        message: String,
        error: Throwable?,
    ) {
        // Make sure we separate the error description from the message a little better
        val messageEndsWithDot = message.endsWith(".")
        // For example, "Sync stopped" becomes "Sync stopped." so an appended "Error:" part reads
        // as a separate sentence. A message already ending in a dot is kept as is.
        val finalMessage = if (messageEndsWithDot) message else "$message."

        if (error != null) {
            ditto_log(
                logLevel.toCLogLevel(),
                "$tag: $finalMessage Error: ${error}.",
            )
        } else {
            ditto_log(
                logLevel.toCLogLevel(),
                "$tag: $finalMessage",
            )
        }
    }
}
