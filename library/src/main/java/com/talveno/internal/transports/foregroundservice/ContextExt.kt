package com.talveno.internal.transports.foregroundservice

import android.app.Service
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build

import com.talveno.internal.InternalDittoLog

private const val PACKAGE_INFO_TAG = "PACKAGE_INFO"
private const val PERMISSION_TAG = "FOREGROUND_SERVICE_PERMISSIONS"
private const val FIND_SERVICE_TAG = "FIND_FOREGROUND_SERVICE"

/**
 * Matched by fully qualified name, so renaming any of these classes must be mirrored here.
 */
private val DITTO_FOREGROUND_SERVICE_BASE_CLASSES =
    listOf(
        InternalDittoForegroundService::class.java.name,
        "com.talveno.kotlin.transports.DittoForegroundService",
        "com.talveno.java.transports.DittoForegroundService"
    )

/**
 * Any lookup failure gives null rather than an exception, so callers treat it as nothing declared.
 * From API 33 the PackageInfoFlags overload is used, since the int overload is deprecated there.
 */
internal fun Context.getPackageInfo(info: Int): PackageInfo? {
    try {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(info.toLong()))
        } else {
            packageManager.getPackageInfo(packageName, info)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        InternalDittoLog.w(PACKAGE_INFO_TAG, "Package not found: ${e.message}")
        return null
    } catch (e: Exception) {
        InternalDittoLog.w(PACKAGE_INFO_TAG, "Error getting package info: ${e.message}")
        return null
    }
}

/**
 * Checks if the app has foreground service permissions in its AndroidManifest.xml
 * Note: This doesn't verify if the service was actually started, only that permissions are declared
 */
internal fun Context.hasForegroundServicePermissions(): Boolean {
    val packageInfo = getPackageInfo(PackageManager.GET_PERMISSIONS) ?: return false
    // requestedPermissions is null when the manifest requests none; the empty array makes the
    // check below report it missing instead of crashing.
    val permissions = packageInfo.requestedPermissions ?: arrayOf()

    // Check if foreground service permissions are present
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val hasFGPermission = permissions.contains("android.permission.FOREGROUND_SERVICE")

        if (!hasFGPermission) {
            InternalDittoLog.w(
                PERMISSION_TAG,
                "Missing 'FOREGROUND_SERVICE' permission; this permission is required to start the foreground service"
            )
            return false
        }
    }

    // Check the other optional foreground service related permissions
    val hasNotificationPermission = checkSelfPermission("android.permission.POST_NOTIFICATIONS")
    // A missing notification permission is only logged and never changes the result.
    if (hasNotificationPermission != PackageManager.PERMISSION_GRANTED) {
        InternalDittoLog.i(PERMISSION_TAG, "Missing 'POST_NOTIFICATIONS' permission; foreground service notification will not be shown to the user")
    }

    return true
}

/**
 * Finds the Ditto foreground service class declared in the app's manifest.
 *
 * @return Class<out Service> if found, null otherwise
 */
@Suppress("UNCHECKED_CAST")
internal fun Context.findDittoForegroundServiceClass(): Class<out Service>? {
    try {
        val packageInfo = getPackageInfo(PackageManager.GET_SERVICES) ?: return null
        val services = packageInfo.services

        if (services == null) {
            InternalDittoLog.d(FIND_SERVICE_TAG, "No services found in manifest.")
            return null
        }

        // The first declared service that reaches a known base wins. An entry that fails to load
        // is logged and skipped so the rest are still checked.
        for (serviceInfo in services) {
            try {
                val serviceClass = Class.forName(serviceInfo.name)
                if (isDittoForegroundServiceClass(serviceClass)) {
                    InternalDittoLog.d(FIND_SERVICE_TAG, "Found DittoForegroundService: ${serviceInfo.name}")
                    return serviceClass as Class<out Service>
                }
            } catch (e: ClassNotFoundException) {
                InternalDittoLog.w(FIND_SERVICE_TAG, "Class not found: ${serviceInfo.name}")
            } catch (e: NoClassDefFoundError) {
                // This can happen in production builds when R8/ProGuard strips classes
                InternalDittoLog.w(FIND_SERVICE_TAG, "Class definition not found (possibly stripped during production build): ${serviceInfo.name}")
            }
        }

        return null
    } catch (e: PackageManager.NameNotFoundException) {
        InternalDittoLog.w(FIND_SERVICE_TAG, "Package not found: ${e.message}")
        return null
    } catch (e: Exception) {
        InternalDittoLog.w(FIND_SERVICE_TAG, "Error finding DittoForegroundService: ${e.message}")
        return null
    }
}

/**
 * Walks the service class hierarchy.
 *
 * This is needed to support multiple layers of inheritance, for example
 * InternalDefaultDittoForegroundService extends InternalDittoForegroundService.
 */
private fun isDittoForegroundServiceClass(serviceClass: Class<*>): Boolean {
    // The class itself counts as a match. The loop ends after Object, whose superclass is null.
    var current: Class<*>? = serviceClass
    while (current != null) {
        // To not depend on jvm module, kotlin, java classes and their hierarchy we just
        // check for the known DittoForegroundService parent classes
        if (current.name in DITTO_FOREGROUND_SERVICE_BASE_CLASSES) {
            return true
        }
        current = current.superclass
    }
    return false
}
