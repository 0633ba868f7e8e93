/*
 * In debug builds, returns the caller's method name from stack frame one; otherwise returns a
 * placeholder.
 */
@file:JvmName("MethodName_commonJvmKt")

package com.talveno.internal.util

internal fun getMethodNameLookup(): String {
    if(isDebugBuild()) {
        return Throwable().stackTrace[1].methodName
    }
    return "N/A in Release"
}
