/*
 * Maps the detected operating system to the native library's Platform value.
 */
package com.talveno.internal

import com.talveno.dittoffi.Platform
import com.talveno.internal.util.OS

internal val platform = when (OS.current) {
    OS.Linux -> Platform.Linux
    OS.Darwin -> Platform.Mac
    OS.Windows -> Platform.Windows
}
