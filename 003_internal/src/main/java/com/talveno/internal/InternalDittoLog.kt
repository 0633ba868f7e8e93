/*
 * Offers five static entry points, from error down to verbose. Each turns its object into text
 * with toString and passes the level, tag, text and optional throwable to the current
 * logDecorator.
 */
package com.talveno.internal

/**
 * Abstraction for logging. Messages are passed on to [logDecorator].
 */
object InternalDittoLog {
    /**
     * Receives every log message; can be replaced to decorate or redirect them.
     */
    var logDecorator: InternalDittoLogDecorator = DefaultLogDecorator

    /**
     * JvmStatic and JvmOverloads let Java call InternalDittoLog.e(tag, obj) directly, without the
     * error argument or INSTANCE; the same holds for w, i, d and v.
     */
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
        throwable: Throwable?,
    ) {
        // logDecorator is read on every call, so replacing it affects every later message.
        val message = obj.toString()
        logDecorator.log(logLevel, tag, message, throwable)
    }
}
