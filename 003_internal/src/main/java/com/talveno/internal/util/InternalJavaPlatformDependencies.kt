package com.talveno.internal.util

import com.talveno.internal.InternalDitto
import java.io.File

/**
 * JVM platform dependency implementation for [InternalDitto].
 */
open class InternalJavaPlatformDependencies : InternalDitto.PlatformDependencies {
    override val defaultRootDirectory: String
        get() {
            // Windows system accounts (SYSTEM or names ending in `$`) use %ProgramData%
            // instead of the per-user app data directory.
            val home = System.getProperty("user.home")
            val dataDir = when (OS.current) {
                OS.Windows -> {
                    val user = System.getenv("USERNAME") ?: ""
                    if (user.equals("SYSTEM", ignoreCase = true) || user.endsWith("$")) {
                        System.getenv("ProgramData") ?: "C:\\ProgramData"
                    } else {
                        System.getenv("LOCALAPPDATA")
                            ?: System.getenv("APPDATA")
                            ?: File(home, "AppData\\Local").absolutePath
                    }
                }
                OS.Darwin -> File(home, "Library/Application Support").absolutePath
                OS.Linux -> System.getenv("XDG_DATA_HOME") ?: File(home, ".local/share").absolutePath
            }

            return File(dataDir, "ditto").absolutePath
        }
}
