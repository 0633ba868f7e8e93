/*
 * Holds the SDK version string as a compile-time constant.
 */
package com.talveno.internal.util

object DittoBuildConfig {
    const val VERSION = "5.0.4-rc.4"
}
