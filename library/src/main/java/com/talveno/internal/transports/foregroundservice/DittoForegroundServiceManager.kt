package com.talveno.internal.transports.foregroundservice

import android.app.Service
import android.content.Context

import com.talveno.internal.InternalDittoLog

/**
 * The service class is looked up once, at construction; later manifest lookups are not repeated.
 */
internal class DittoForegroundServiceManager(private val context: Context) {
    /**
     * Reference to the InternalDittoForegroundService class if found in the app's AndroidManifest.xml.
     * Null if the service is not declared in the manifest.
     */
    private val foregroundServiceClass: Class<out Service>? = context.findDittoForegroundServiceClass()

    /**
     * START is sent only when the service is declared and the permissions check passes. Either
     * failure just logs and returns.
     */
    fun start() {
        // If the service is not found in the manifest, then do not try to start it.
        if (foregroundServiceClass == null) {
            InternalDittoLog.d(TAG, "Ditto foreground service not found in Android manifest; foreground service will not be started")
            return
        }

        // If foreground service permissions are missing then do not try to start the foreground service.
        if (!context.hasForegroundServicePermissions()) {
            InternalDittoLog.e(TAG, "Missing foreground service permissions; foreground service will not be started")
            return
        }

        InternalDittoForegroundService.sendAction(
            context,
            "START",
            foregroundServiceClass,
            internalLogger
        )

        InternalDittoLog.d(TAG, "Started DittoForegroundService: ${foregroundServiceClass.name}")
    }

    /**
     * Unlike start, there is no permission check: STOP is sent whenever the class was found, even
     * if START never was.
     */
    fun stop() {
        // If the service is not found in the manifest, then there is nothing to stop.
        if (foregroundServiceClass == null) {
            return
        }

        InternalDittoForegroundService.sendAction(
            context,
            "STOP",
            foregroundServiceClass,
            internalLogger
        )

        InternalDittoLog.d(TAG, "Stopped DittoForegroundService: ${foregroundServiceClass.name}")
    }

    private companion object {
        private const val TAG = "DittoForegroundServiceManager"
    }
}
