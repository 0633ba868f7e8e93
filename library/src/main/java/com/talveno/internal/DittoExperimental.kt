/*
 * Exposes a static call that triggers a native test panic, plus an exception type that carries a
 * native crash message and stack trace.
 */
package com.talveno.internal

import com.talveno.dittoffi.dittoffi_ditto_trigger_test_panic

class DittoExperimental {
    /**
     * The message joins both parts with a newline, so "boom" and "at x" give "boom\nat x".
     */
    class DittoPanicException(val nativeCrashMessage: String,
                              val nativeCrashStackTrace: String) :
        RuntimeException("$nativeCrashMessage\n$nativeCrashStackTrace")
    companion object {
        @JvmStatic
        fun triggerTestPanic() {
            dittoffi_ditto_trigger_test_panic()
        }
    }
}
