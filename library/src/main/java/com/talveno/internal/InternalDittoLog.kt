/*
 * Routes e, w, i, d and v calls through processLogMessage, each with its own fixed level. That
 * method converts the object to a string and forwards it to the current logDecorator. With
 * @JvmOverloads, Java callers can leave out the error argument.
 */
package com.talveno.internal

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

internal object InternalDittoLog {
    /**
     * This mutable field is read on every log call, so assigning a new decorator redirects all
     * later entries.
     */
    var logDecorator: InternalDittoLogDecorator =
        DefaultInternalDittoLogDecorator

    @JvmStatic
    @JvmOverloads
    fun e(
        tag: String,
        obj: Any,
        error: Throwable? = null,
    ) {
        processLogMessage(InternalDittoLogLevel.ERROR, tag, obj, error)
    }

    @JvmStatic
    @JvmOverloads
    fun w(
        tag: String,
        obj: Any,
        error: Throwable? = null,
    ) {
        processLogMessage(InternalDittoLogLevel.WARNING, tag, obj, error)
    }

    @JvmStatic
    @JvmOverloads
    fun i(
        tag: String,
        obj: Any,
        error: Throwable? = null,
    ) {
        processLogMessage(InternalDittoLogLevel.INFO, tag, obj, error)
    }

    @JvmStatic
    @JvmOverloads
    fun d(
        tag: String,
        obj: Any,
        error: Throwable? = null,
    ) {
        processLogMessage(InternalDittoLogLevel.DEBUG, tag, obj, error)
    }

    @JvmStatic
    @JvmOverloads
    fun v(
        tag: String,
        obj: Any,
        error: Throwable? = null,
    ) {
        processLogMessage(InternalDittoLogLevel.VERBOSE, tag, obj, error)
    }

    private fun processLogMessage(
        logLevel: InternalDittoLogLevel,
        tag: String,
        obj: Any,
        error: Throwable?,
    ) {
        // toString runs on every call, because this class does no level filtering before reaching
        // the decorator.
        val message = obj.toString()
        logDecorator.log(logLevel, tag, message, error)
    }
}
