/*
 * Connects Kotlin to the native core's global logger. Constructing the class initialises the
 * native logger. The enabled flag and the minimum level are read and written straight through
 * native getters and setters, so all instances see the same state. The custom logging callback
 * lives in the companion object and is swapped under a lock; setting it registers or clears the
 * native callback that leads to ffiCustomLog. Log export starts an asynchronous native call whose
 * single result resumes a suspended coroutine, and a blocking wrapper sits on top.
 */
package com.talveno.internal

import com.talveno.dittoffi.BoxDynFnMut1_void_dittoffi_result_uint64
import com.talveno.dittoffi.CLogLevel
import com.talveno.dittoffi.dittoffi_logger_try_export_to_file_async
import com.talveno.dittoffi.dittoffi_result_uint64
import com.talveno.dittoffi.ditto_error_message
import com.talveno.dittoffi.ditto_logger_enabled
import com.talveno.dittoffi.ditto_logger_enabled_get
import com.talveno.dittoffi.ditto_logger_init
import com.talveno.dittoffi.ditto_logger_minimum_log_level
import com.talveno.dittoffi.ditto_logger_minimum_log_level_get
import com.talveno.dittoffi.ditto_logger_set_custom_log_cb
import com.talveno.dittoffi.ditto_logger_set_log_file
import com.talveno.internal.error.InternalDittoErrorFactory
import com.talveno.internal.error.InternalDittoErrorReason
import com.talveno.internal.error.fromFfi
import com.talveno.internal.util.MutexLock
import com.talveno.internal.util.ffi.RustBridge
import com.talveno.kotlinx.cinterop.reinterpret
import com.talveno.kotlinx.cinterop.useContents

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmName

import kotlinx.coroutines.runBlocking

/**
 * BaseError lets the caller choose the Throwable type that errorFactory builds for every failure
 * raised here.
 */
public class InternalDittoLogger<BaseError : Throwable> internal constructor(
    private val errorFactory: InternalDittoErrorFactory<BaseError>,
) {
    init {
        // Runs on every construction, so creating several instances calls the native init several
        // times.
        ditto_logger_init()
    }

    public var isEnabled: Boolean
        get() = ditto_logger_enabled_get()
        set(newValue) {
            ditto_logger_enabled(newValue)
        }

    public var minimumLogLevel: InternalDittoLogLevel
        get() = InternalDittoLogLevel.fromCLogLevel(ditto_logger_minimum_log_level_get())
        set(newValue) {
            ditto_logger_minimum_log_level(newValue.toCLogLevel())
        }

    /**
     * Delegates to the companion property, so all instances share one callback and setting it
     * through any instance replaces it for all.
     */
    public var customLoggingCallback: InternalDittoCustomLoggingCallback? by Companion::customLoggingCallback

    /**
     * The coroutine suspends until the bridge callback either resumes it with the success value or
     * resumes it with the converted error, which is then thrown to the caller.
     */
    public suspend fun _exportToFile(path: String): ULong =
        suspendCoroutine { continuation ->
            RustBridge
                .invoke(bridgeDittoffiResultULongToUnitCall_cptr) { result ->
                    result.useContents {
                        // Resume with the error if there is one, otherwise with the number of bytes written
                        when (val e = isError()) {
                            // fromFfi cannot throw here, because isError has just returned null,
                            // meaning error is null.
                            null -> continuation.resume(fromFfi())
                            else -> continuation.resumeWithException(e)
                        }
                    }
                }.performRustCall(
                    builder = {
                        _exportToFileCall(path)
                    },
                )
        }

    public suspend fun exportToFile(path: String): ULong =
        suspendCoroutine { continuation ->
            RustBridge
                .invoke(bridgeDittoffiResultULongToUnitCall_cptr) { result ->
                    result.useContents {
                        // Resume with the error if there is one, otherwise with the number of bytes written
                        when (val e = isError()) {
                            null -> continuation.resume(fromFfi())
                            else -> continuation.resumeWithException(e)
                        }
                    }
                }.performRustCall(
                    builder = {
                        _exportToFileCall(path)
                    },
                )
        }

    /**
     * runBlocking blocks the calling thread until the suspending export finishes, then returns its
     * value or rethrows its error.
     */
    @JvmName("exportToFileBlocking")
    public fun exportToFileBlocking(path: String): ULong = runBlocking { exportToFile(path) }

    /**
     * Set the file to use for logging.
     *
     * Throws an IO error if the log file could not be set.
     */
    public fun setLogFile(logFile: String?) {
        val status =
            ditto_logger_set_log_file(
                logFile,
            )

        // The core returns -1 if setting the log file failed
        if (status == (-1).toByte()) {
            // The native error message is fetched only on failure and is put into the thrown IO
            // error together with the requested path.
            val errMsg = ditto_error_message()
            throw errorFactory.createError(
                InternalDittoErrorReason.IoErrorReason.IoOperationFailed(
                    "Failed to set the logfile to `$logFile`: $errMsg",
                ),
            )
        }
    }

    /**
     * Returns the converted error instead of throwing it, so the caller can resume the
     * continuation with it as an exception.
     */
    private fun dittoffi_result_uint64.isError(): BaseError? =
        this.error?.let { errorFactory.fromFfi(it) }

    /**
     * Throws the converted error if one is present, otherwise returns the success field.
     */
    private fun dittoffi_result_uint64.fromFfi(): ULong {
        if (this.error != null) {
            throw errorFactory.fromFfi(this.error!!)
        }
        val s = this.success
        return s
    }

    internal companion object {
        /**
         * One lock guards the process-wide callback, so concurrent sets cannot interleave the
         * field change with the native registration.
         */
        private val customLoggingCallbackMutex: MutexLock = MutexLock()

        internal var customLoggingCallback: InternalDittoCustomLoggingCallback? = null
            set(newValue) {
                synchronized(customLoggingCallbackMutex) {
                    // A non-null callback is stored before registering, and null unregisters
                    // before clearing the field, so native calls arriving during the switch still
                    // find a callback set.
                    newValue?.let { cb ->
                        field = cb
                        registerCustomLogCb()
                    } ?: run {
                        unregisterCustomLogCb()
                        field = null
                    }
                }
            }

        /**
         * Reached through the native callback. It converts the C level and forwards the message to
         * the current callback, and does nothing when none is set.
         */
        internal fun ffiCustomLog(
            cLogLevel: CLogLevel,
            msg: String,
        ) {
            customLoggingCallback?.log(InternalDittoLogLevel.fromCLogLevel(cLogLevel), msg)
        }

        private fun registerCustomLogCb() {
            // Called on every non-null set, even when a callback was already registered.
            ditto_logger_set_custom_log_cb(invokeCustomLogCb_cptr)
        }

        private fun unregisterCustomLogCb() {
            ditto_logger_set_custom_log_cb(null)
        }
    }
}

/**
 * Asks the core to export its log file to [path]; the result reaches the bridge's callback once.
 */
private fun RustBridge.BuilderContext<*>._exportToFileCall(path: String) =
    dittoffi_logger_try_export_to_file_async(
        path,
        BoxDynFnMut1_void_dittoffi_result_uint64.cValue(context, kotlinFunction.reinterpret(), freeFunction),
    )
