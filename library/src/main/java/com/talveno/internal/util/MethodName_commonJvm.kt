package com.talveno.internal.util

public val methodNameLookup: String
    get() =
        if (isDebugBuild) {
            // This Throwable is never thrown; it only captures the current stack.
            val currentThread = Throwable()

            // Frame 0 is this getter, frame 1 is its caller.
            currentThread.stackTrace[1].methodName
        } else {
            "N/A in Release"
        }
