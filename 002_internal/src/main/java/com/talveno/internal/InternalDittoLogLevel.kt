/*
 * Maps the native CLogLevel values to a Kotlin enum and back. Each value ranks severity from 1 for
 * ERROR up to 5 for VERBOSE, and the two conversions undo each other for the five known levels.
 */
package com.talveno.internal

import com.talveno.dittoffi.CLogLevel

internal enum class InternalDittoLogLevel(internal val value: Int) {
    ERROR(1), WARNING(2), INFO(3), DEBUG(4), VERBOSE(5);

    internal companion object {
        @JvmStatic
        fun fromCLogLevel(cLogLevel: CLogLevel): InternalDittoLogLevel =
            when (cLogLevel) {
                // Any other CLogLevel reaches the else branch and throws IllegalArgumentException.
                CLogLevel.Error -> ERROR
                CLogLevel.Warning -> WARNING
                CLogLevel.Info -> INFO
                CLogLevel.Debug -> DEBUG
                CLogLevel.Verbose -> VERBOSE
                else -> throw IllegalArgumentException("Not a `CLogLevel_t`!")
            }
    }

    fun toCLogLevel() =
        when (this) {
            ERROR -> CLogLevel.Error
            WARNING -> CLogLevel.Warning
            INFO -> CLogLevel.Info
            DEBUG -> CLogLevel.Debug
            VERBOSE -> CLogLevel.Verbose
        }
}
