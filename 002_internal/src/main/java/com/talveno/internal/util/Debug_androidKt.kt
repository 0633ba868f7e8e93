@file:JvmName("Debug_androidKt")

package com.talveno.internal.util

/**
 * Whether the current build is in debug mode; this build is never a debug build.
 */
internal fun isDebugBuild(): Boolean {
    // Always false, so debug stack markers are never recorded and every assert helper does
    // nothing.
    return false
}

/**
 * Returns true if asserts should be enabled. Enabled for debug builds.
 */
internal fun isAssertEnabled(): Boolean {
    return isDebugBuild()
}
