/*
 * Checks how sync drives the host app's foreground service under Robolectric. Starting sync asks
 * the system to start the service the host declares, and building that service from the intent
 * shows the notification and channel it uses. Stopping sync sends a STOP intent that takes it out
 * of the foreground. Further tests cover starting with no permission or no declared service, the
 * notification and channel defaults when metadata is null, and the Bluetooth and Wi-Fi Aware
 * permission lists by SDK level.
 */
package com.talveno.internal

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import com.talveno.internal.transports.DittoSyncPermissions
import com.talveno.internal.transports.foregroundservice.DittoForegroundServiceManager
import com.talveno.internal.transports.foregroundservice.InternalDefaultDittoForegroundService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app's foreground service, declared in the host's manifest as an app declares it. */
class HostForegroundService : InternalDefaultDittoForegroundService()

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest : HostTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun syncStartRunsTheDeclaredServiceInTheForegroundAndSyncStopStopsIt() {
        val ditto = open(InternalDittoConfig.Connect.Server("https://localhost"))
        runBlocking { ditto.auth!!.login("token", InternalDittoAuthenticationProvider.development()) }
        ditto.sync.start()

        // The system starts the service the library asked for.
        val start = shadowOf(app).nextStartedService
        assertEquals(HostForegroundService::class.java.name, start.component!!.className)
        // Creates the service with the library's intent and runs onStartCommand with flags 0 and
        // start id 1, as the system would.
        val service = Robolectric.buildService(HostForegroundService::class.java, start).create().startCommand(0, 1)
        // The expected title, text, channel, icon and id are the host's own values, not the
        // defaults checked in metaDataFallsBackToItsDefaults.
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Host sync", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Syncing nearby devices", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("host-sync", notification.channelId)
        assertEquals(android.R.drawable.stat_notify_sync, notification.smallIcon.resId)
        assertEquals(7, shadowOf(service.get()).lastForegroundNotificationId)
        // The channel is created in the notification manager under the same id the notification
        // uses.
        assertEquals("Host sync channel", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("host-sync").name)

        ditto.sync.stop()
        // Stopping is sent as another start intent whose action is STOP.
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP", stop.action)
        // Delivered to the same service with start id 2, after the first command.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun nothingStartsWithoutADeclaredServiceOrItsPermission() {
        val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val declared = packageInfo.requestedPermissions
        // Removes only FOREGROUND_SERVICE from the app's requested permissions; with it missing,
        // start() starts nothing.
        packageInfo.requestedPermissions = declared!!.filter { it != Manifest.permission.FOREGROUND_SERVICE }.toTypedArray()
        DittoForegroundServiceManager(app).start()
        assertNull(shadowOf(app).nextStartedService)

        // Restores the permissions and removes the declared services instead, so the second start
        // fails only for lack of a service.
        packageInfo.requestedPermissions = declared
        packageInfo.services = null
        DittoForegroundServiceManager(app).start()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun metaDataFallsBackToItsDefaults() {
        // Null metadata gives the default title and id.
        val notification = InternalDefaultDittoForegroundService.createNotificationConfiguration(null)
        assertEquals(InternalDefaultDittoForegroundService.NOTIFICATION_TITLE_DEFAULT, notification.title)
        assertEquals(InternalDefaultDittoForegroundService.NOTIFICATION_ID_DEFAULT, notification.id)
        assertEquals(InternalDefaultDittoForegroundService.CHANNEL_ID_DEFAULT, InternalDefaultDittoForegroundService.createChannelConfiguration(null).id)
    }

    @Test
    fun permissionChecksReportWhatIsMissingPerSdkLevelAndNothingOnceGranted() {
        val permissions = DittoSyncPermissions(app)
        // Order counts in assertArrayEquals: with nothing granted, the server list is exactly
        // ADVERTISE then CONNECT.
        assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT), permissions.missingBluetoothServerPermissions())
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in permissions.missingBluetoothClientPermissions())
        assertTrue(Manifest.permission.NEARBY_WIFI_DEVICES in permissions.missingWiFiAwarePermissions())

        // Granting every permission in requiredPermissions() must leave all three missing lists
        // empty.
        shadowOf(app).grantPermissions(*permissions.requiredPermissions().toTypedArray())
        assertEquals(0, permissions.missingBluetoothClientPermissions().size + permissions.missingBluetoothServerPermissions().size + permissions.missingWiFiAwarePermissions().size)

        // Before Android 12 the legacy Bluetooth pair is what the server needs.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            assertArrayEquals(arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN), permissions.missingBluetoothServerPermissions())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }
}
