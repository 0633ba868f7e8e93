/*
 * Adds a period if the message lacks one and appends any stack trace; for example, "Net" and "lost
 * link" become "Net: lost link.".
 */
package com.talveno.internal

import com.talveno.dittoffi.ditto_log

internal object DefaultLogDecorator : InternalDittoLogDecorator {

    override fun log(logLevel: InternalDittoLogLevel, tag: String, message: String, error: Throwable?) {
        val msg = if (message.endsWith(".")) message else "$message."
        val errorSuffix = if (error != null) "\n${error.stackTraceToString()}" else ""
        ditto_log(logLevel.toCLogLevel(), "$tag: $msg$errorSuffix")
    }
}
